/*
 * Runs a 4x4 sliding-tile puzzle screen in landscape. It sizes the menu buttons, the banner strip
 * and the board from the display metrics, then builds 15 tile buttons and a `board` grid that
 * holds tile indices, with -1 for the empty cell. Moves come either from gyroscope input through
 * `moveTile` or from a chained random shuffle. Each move animates a tile into the hole, and
 * `moveHoleTo` and `onTileMoved` then update the hole, the move count and the next shuffle step.
 * `Score` keeps moves and time, and `finished` checks that every tile is back in order. A picked
 * picture is cropped to the board's pixel size, written to a file, decoded and sliced into masked
 * tile backgrounds.
 */
package com.dravavel.fifteen;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.mediation.admob.AdMobAdapterExtras;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.List;

public class GameBoardActivity extends FragmentActivity implements CloseDialog.CloseDialogListener {
	/**
	 * `loadAds` switches on this constant, and its `AD_REVMOB` branch loads nothing.
	 */
	public final static int adNetwork = 0; //Ad AD_ADMOB | Ad AD_REVMOB
	public final static int AD_ADMOB = 0;
	public final static int AD_REVMOB = 1;
	/**
	 * `width` and `height` are the grid's columns and rows, set to 4 in `prepareBoard`. `holeR`
	 * and `holeC` locate the empty cell. `boardWidth` and `boardHeight` are the pixel size passed
	 * to `drawBoard`, and `bottomBorder` is the pixel height kept for the banner.
	 */
	public int height, width, displayWidth, displayHeight, boardWidth, boardHeight, holeR, holeC, bottomBorder;
	public float displayDensity;
	public TextView textTime;
	/**
	 * Indexed as `board[row][col]`; each cell holds the index of the tile there, or -1 for the
	 * hole. The puzzle is solved when the cell at `r*width+c` holds `r*width+c`.
	 */
	public int[][] board;
	public static final int CHOOSE_PICTURE = 1;
	public static final int TAKE_PICTURE = 0;
	/**
	 * A shuffle makes this many random moves, each passing `SHUFFLE_MOVE_DURATION` to
	 * `moveToHole`.
	 */
	private static final int SHUFFLE_COUNT= 512;
	private static final int SHUFFLE_MOVE_DURATION=1;
	/**
	 * `rotationFromNatural` is captured in `layoutGameBoard` and remaps sensor directions in
	 * `moveTile`. `lastRandomDirection` is reset to -1 by `shuffle`, so the first random direction
	 * is unrestricted.
	 */
	private int rotationFromNatural, lastRandomDirection;
	/**
	 * Set in `onCreate` to the package name plus ".jpg"; `loadPicture` puts this file on external
	 * storage as the crop output.
	 */
	private static String IMAGE_FILENAME;
	private FragmentManager fm = getSupportFragmentManager();
	private boolean closeDialogOpen  = false;
	private boolean showNumbers = true;
	/**
	 * Set just before each `moveToHole` call and cleared in `onTileMoved`, so `moveTile` ignores
	 * sensor input while an animation runs.
	 */
	private boolean movingTile = false;
	private char lastSensorDirection = 'X'; // Top, Bottom, Left, Right, neutral
	private long lastSensorTime = 0; // ostatni czas reagowania na akcelerometr
	private long sensorIgnoreTime= 200; // co jaki czas minimalnie milisekund reagujemy na akcelerometr
	private long oppositeIgnoreTime= 1000; // co jaki czas minimalnie milisekund reagujemy na akcelerometr w przeciwnym kierunku niz ostatni
	private int sensorDelay=SensorManager.SENSOR_DELAY_GAME;
	private SliderGyroSensorEventListener sensorEventListener = new SliderGyroSensorEventListener(this);  
	private SensorManager sensorManager;
	private Sensor gyroscope;
	private GameBoardLayout gameBoardLayout;
	private TextView textMoves;
	private Score score;
	/**
	 * Holds the shuffle moves still to make; any value above zero means shuffling, and
	 * `moveHoleTo` skips the win check until it is zero.
	 */
	public int shuffleCounter = 0 ;
	private AdView adView;
	private ImageButton btnAlign, btnShuffle, btnPicture, btnNumbers;
	private ImageView image, victory;
	private File imageFile;
	private Uri imageUri;
	private ImageButtonTile[] tiles;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  	// The order matters. The buttons are found before `reLayout` sizes them, `reLayout`
	  	// creates `gameBoardLayout`, which `prepareBoard` and `layoutVictory` add views to, and
	  	// `textMoves` is found before `setScoreFont` writes to it.
	  	super.onCreate(savedInstanceState);
	  	setContentView(R.layout.game_board);
	    score = new Score(this);
	    IMAGE_FILENAME = this.getPackageName()+".jpg";
	    prepareButtons();
	    reLayout();
	    textMoves = (TextView) findViewById(R.id.moves);
	    textTime  = (TextView) findViewById(R.id.time);
	    setScoreFont();
		prepareBoard();
		layoutVictory();
	}	
	public void prepareButtons() {
	    btnAlign = (ImageButton) findViewById(R.id.btn_align);
	    btnShuffle = (ImageButton) findViewById(R.id.btn_shuffle);
	    btnPicture = (ImageButton) findViewById(R.id.btn_picture);
	    btnNumbers = (ImageButton) findViewById(R.id.btn_numbers);
	    // Syncs the numbers button's selected state with `showNumbers` before any listener runs.
	    updateBtnNumbers();
	    
	    btnAlign.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Zeroing the shuffle first means the pending animation's `onTileMoved` won't
	        	// chain another shuffle move onto the aligned board.
	        	if(isShuffling()) {
	        		stopShuffling();
	        	}
	        	align();
	        	FlurryAgent.logEvent("btn_align");
	        	start();
	        }
	    });

	    btnShuffle.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// One button both starts and stops a shuffle, depending on `shuffleCounter`.
	        	if(isShuffling()) {
	        		stopShuffling();
	        		FlurryAgent.logEvent("btn_shuffle_stop");
	        	} else {
	        		Toast.makeText(getApplicationContext(), R.string.i_shuffle, Toast.LENGTH_SHORT).show();
	        		shuffle();
	        		FlurryAgent.logEvent("btn_shuffle_start");
	        	}	        	
	        }
	    });
	    
	    btnPicture.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// A null `image` means no picture is loaded, so this click restarts the score and
	        	// opens the picker; otherwise the picture is removed. The button colour flips to
	        	// match.
	        	if(image==null) {
	        		start();
	        		loadPicture();
	        		v.setBackgroundResource(R.color.btn_picture_no);
	        		FlurryAgent.logEvent("btn_picture_no");
	        	} else {
	        		removePicture();
	        		v.setBackgroundResource(R.color.btn_picture);
	        		FlurryAgent.logEvent("btn_picture");
	        	}
	        	
	        }
	    });
	    
	    btnNumbers.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
        		toggleNumbers();
	        	FlurryAgent.logEvent("btn_numbers");
	        }
	    });
	}
	
	private void updateBtnNumbers() {
	    btnNumbers.setSelected(showNumbers);
	}
	
	public void reLayout() {
		// Layout runs only in landscape. `initDisplayDimensions` must come first, because
		// `bottomBorder` feeds the menu, banner and board sizing that follows.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	initDisplayDimensions();
	    	layoutMenuButtons();
	    	layoutAdOuter();
		    layoutGameBoard();
		    loadAds();
	    }
	}
	
	
	
	private void initDisplayDimensions() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
	    // Raw pixel size of the default display; dividing by `displayDensity` gives dp.
	    displayWidth = display.getWidth();
	    displayHeight= display.getHeight();
	    displayDensity = metrics.density;
	    // The width in dp picks the banner as loadAdMobAds() does, and its height in dp is made
	    // pixels. For example, 1280 px at density 2.0 is 640 dp: (int)6.0 + (int)120.0 = 126 px.
	    if(displayWidth / displayDensity<468) {
	    	bottomBorder = (int) (3.0 * displayDensity) + (int) (50 * displayDensity);
	    } else if(displayWidth / displayDensity<728) {
	    	bottomBorder = (int) (3.0 * displayDensity) + (int) (60 * displayDensity);
	    } else {
	    	bottomBorder = (int) (3.0 * displayDensity) + (int) (90 * displayDensity);
	    }
	}
	
	private void setScoreFont() {
	    Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
	    textMoves.setTypeface(tf); 
	    textTime.setTypeface(tf);
	    displayMoves();
	}
	private void displayMoves() {
		textMoves.setText(score.formatMoves());
		textMoves.invalidate();
	}
	
	private void layoutMenuButtons() {
		int buttonMargin = (int) (2.0 * displayDensity);
		int maxHeight = (int) (85.0 * displayDensity);
		// Splits the height left above the banner, less 22 dp, into five slots minus two margins,
		// capped at 85 dp. For example, 720 px at density 2.0 with `bottomBorder` 126 gives
		// (720-126-44)/5-8 = 102 px, and a width of round(102*1.2941177) = 132.
		int buttonHeight = (displayHeight - bottomBorder - (int) (22.0 * displayDensity)) / 5 - (buttonMargin * 2);
		if(buttonHeight>maxHeight) {
			buttonHeight=maxHeight;
		}
		int buttonWidth = Math.round(buttonHeight * 1.2941177f);
		
		LinearLayout menuL = (LinearLayout) findViewById(R.id.menuLayout);
		// The menu column is one button width plus one margin wide.
		LinearLayout.LayoutParams menuParams = new LinearLayout.LayoutParams(buttonWidth+buttonMargin, LinearLayout.LayoutParams.MATCH_PARENT);
		menuParams.setMargins(0,(int) (14.0 * displayDensity),0,0);
		menuL.setLayoutParams(menuParams);
		menuL.requestLayout();
		
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
		buttonParams.setMargins(buttonMargin,buttonMargin,buttonMargin,buttonMargin);

		btnAlign.setLayoutParams(buttonParams); 
		btnAlign.requestLayout();
		btnShuffle.setLayoutParams(buttonParams); 
		btnShuffle.requestLayout();
		btnPicture.setLayoutParams(buttonParams); 
		btnPicture.requestLayout();
		btnNumbers.setLayoutParams(buttonParams); 
		btnNumbers.requestLayout();		
	}
	
	private void layoutAdOuter() {
	    LinearLayout upperL = (LinearLayout) findViewById(R.id.upperLayout);
	    RelativeLayout lowerL = (RelativeLayout) findViewById(R.id.lowerLayout);

	    RelativeLayout.LayoutParams upperParams = new RelativeLayout.LayoutParams(upperL.getLayoutParams());
	    // The bottom margin stops the upper area where the banner strip begins; the lower layout
	    // below is pinned to the bottom with exactly that height.
	    upperParams.setMargins(0,0,0,bottomBorder);
	    upperL.setLayoutParams(upperParams);
	    upperL.requestLayout();

	    RelativeLayout.LayoutParams lowerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,bottomBorder);
	    lowerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    lowerParams.setMargins(0, 0, (int) (3.0 * displayDensity), (int) (3.0 * displayDensity));
	    lowerL.setLayoutParams(lowerParams);
	    lowerL.requestLayout();
	}
	private void layoutGameBoard() {
	    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)) .getDefaultDisplay();  
		// This rotation is read once per layout, and `moveTile` uses it to remap tilt directions.
		rotationFromNatural = display.getRotation();		

		LinearLayout ll = (LinearLayout) this.findViewById(R.id.innerBorder);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins( 0, 0, 0, 0 );

		// The board view fills `innerBorder`. The tiles and the victory image are added to it
		// later.
		gameBoardLayout = new GameBoardLayout(this);
		gameBoardLayout.setLayoutParams(lp);
		ll.addView(gameBoardLayout);
	}
	private void layoutVictory() {
		// The medal fills the board and stays invisible until `onFinish` fades it in.
		victory = new ImageView(this);		
		victory.setImageResource(R.drawable.medal);
		victory.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		victory.setLayoutParams(layoutParams);
		gameBoardLayout.addView(victory);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Forces landscape, and only relays the screen once the new configuration is landscape.
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	reLayout();
	    }
    }
	
	@Override
    protected void onStart() {
        EasyTracker.getInstance(this).activityStart(this);
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        // The sensor manager and gyroscope are looked up on every start, because `onStop` nulls
        // both.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // gyroscope stays null when the device has none, and startGyroscope() then registers
        // nothing.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
        if(sensors.size() > 0) {
        	gyroscope = sensors.get(0);
        }
        super.onStart();
    }
	
	private void startGyroscope() {
    	// Registered in `onResume` and unregistered in `onPause`, so tilt input arrives only while
    	// the screen is in the foreground.
    	if(gyroscope!=null) {
    		sensorManager.registerListener(sensorEventListener, gyroscope, sensorDelay);
    	}
	}
	private void stopGyroscope() {
        sensorManager.unregisterListener(sensorEventListener);
	}
	@Override
    protected void onPause() {
    	super.onPause();
    	stopGyroscope();
    	// The score's clock is paused with the sensor and resumed in `onResume`.
    	score.pauseGame();
    }
    
    @Override
	protected void onResume() {
        super.onResume();
        startGyroscope();
        score.resumeGame();
	}
	
	@Override
	protected void onStop()  {
	    super.onStop();
	    // Cleared here and restored by the next `onStart`, which the system calls before
	    // `onResume` uses them again.
	    sensorManager = null;
	    gyroscope = null;
		EasyTracker.getInstance(this).activityStop(this);
		FlurryAgent.onEndSession(this);
	}
	@Override
    protected void onDestroy() {
		super.onDestroy();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	}
	
	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	private void loadAds() {
		switch (adNetwork) {
			case AD_ADMOB:
				loadAdMobAds();
				break;
			case AD_REVMOB:
				break;
		}
	}
	private void loadAdMobAds() {
	    AdSize adSize;
	    // Banner size follows the screen width in dp, with the same 728 and 468 thresholds as
	    // `initDisplayDimensions`. For example, 640 dp picks `IAB_BANNER`, which matches the 60 dp
	    // strip reserved there.
	    int maxBannerWidth = (int) ( displayWidth / displayDensity );
	    if( maxBannerWidth >= 728 ) {
	    	adSize = AdSize.IAB_LEADERBOARD;
	    } else if( maxBannerWidth >= 468 ) {
	    	adSize = AdSize.IAB_BANNER;
	    } else {
	    	adSize = AdSize.BANNER;
	    }
	    adView = new AdView(this, adSize, "YOUR_ADMOB_PUBLISHER_ID");
	    RelativeLayout adOuter = (RelativeLayout) findViewById(R.id.adBanner);
	    adOuter.addView(adView);
		AdRequest adRequest = new AdRequest();
		AdMobAdapterExtras extras = new AdMobAdapterExtras();
		// Hex colour extras sent with the request for the ad's background, border, link, text and
		// URL.
		extras.addExtra("color_bg", "694c3c");
		extras.addExtra("color_bg_top", "694c3c");
		extras.addExtra("color_border", "694c3c");
		extras.addExtra("color_link", "f0e9de");
		extras.addExtra("color_text", "FFFFFF");
		extras.addExtra("color_url", "f0e9de");
		adRequest.setNetworkExtras(extras);

	    adView.loadAd(adRequest);
	}


	private void prepareBoard()  {
		width = 4;
		height= 4;
		holeR = 3;
		holeC = 3;
    	// 4x4 gives 15 tiles; the hole starts at row 3, column 3, the bottom-right cell.
    	int tilesCount= height * width-1;
		tiles  = new ImageButtonTile[tilesCount];		
		
		board = new int[height][width]; 
		board[holeR][holeC] = -1;
    	for(int i = 0; i < tilesCount; ++i) {
			tiles[i] = new ImageButtonTile(this, i);
			// Tile i starts in its solved cell, at row i/width and column i%width. For example,
			// tile 6 goes to row 1, column 2 and shows "num_7".
			tiles[i].setCoords(i / width, i % width);
			board[i / width][i % width] = i;
    		// The number image is looked up by name; `getIdentifier` returns 0 when no drawable
    		// has that name.
    		int id = getResources().getIdentifier("num_" + String.valueOf(i+1), "drawable", getPackageName()); 

    		tiles[i].setPadding(0, 0, 0, 0);
    		tiles[i].setBackgroundResource(R.drawable.button_border);

			tiles[i].setImageResource(id);
			
			// Tile sizes are set later, when `drawBoard` is called.
			gameBoardLayout.addView(tiles[i]);
    	}
	}
    
	// Potwierdzenie zamkniecia okna
	public void showCloseDialog() {
        // The flag stops repeated back presses from stacking dialogs; `onFinishCloseDialog` clears
        // it.
        if( closeDialogOpen==false) {
            CloseDialog closeDialog = new CloseDialog();
            closeDialog.show(fm, "fragment_close");
            closeDialogOpen = true;
    		FlurryAgent.logEvent("Close_dialog");
        }
	}

	@Override
	public void onFinishCloseDialog(int btnID) {
    	// The flag is cleared whichever button closed the dialog; only the rate button logs an
    	// event.
    	closeDialogOpen = false;
		if(btnID==R.id.btn_rate) {
			FlurryAgent.logEvent("Rate");
		} 
	}	

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // The back key never reaches `super.onKeyDown` here; it opens the close dialog
            // instead.
            showCloseDialog();
            return false;
        default:
            return super.onKeyDown(keyCode, event);
        } 
    }
	
	private void sliceImageToTiles(Bitmap bitmap) {
    	// Each piece takes its size from `tiles[0]`'s current measured size, so the tiles must
    	// already be laid out. The mask drawable is rendered once and reused for all 15 pieces.
    	int tilesCount= height * width-1;
		int w=0, h=0;
		Bitmap borders = null;
		if(tilesCount>0) {
			w = tiles[0].getWidth();
			h = tiles[0].getHeight();
			borders = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// Make whole borders to apply in DST_IN mode
			Drawable d = getResources().getDrawable(R.drawable.button_mask);
			final Canvas c = new Canvas(borders);
			d.setBounds(0, 0, c.getWidth(), c.getHeight());
			d.draw(c);
		}
    	for(int i = 0; i < tilesCount; ++i) {
    		// Crops the piece for tile i's solved cell. For example, tile 6 is cut from x =
    		// (6%4)*w = 2w and y = (6/4)*h = h.
    		Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, (i % width) * w, (i / height) * h, w, h); 

    		Bitmap compoundBitmap = Bitmap
    	              .createBitmap(w, h, Bitmap.Config.ARGB_8888);

    	      Canvas canvas = new Canvas(compoundBitmap);
    	      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	      
  	          // `DST_IN` keeps the cropped pixels only where the mask is opaque, scaled by the
  	          // mask's alpha. That makes the tile's border shape show through.
  	          paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
      	      canvas.drawBitmap(croppedBitmap, 0f, 0f, null);
      	      canvas.drawBitmap(borders,	0f, 0f, paint);
      	      
      	    paint.setXfermode(null);
    	    Drawable d = new BitmapDrawable(getResources(), compoundBitmap);  
    	      
    		tiles[i].setBackgroundDrawable(d);
    		
    		// The number overlays the picture only when `showNumbers` is set; resource 0 clears
    		// the image.
    		int id = showNumbers ? getResources().getIdentifier("num_" + String.valueOf(i+1), "drawable", getPackageName()) : 0;
			tiles[i].setImageResource(id);
    	}
	}
    
	public void drawBoard(int _width, int _height) {
		boardWidth = _width;
		boardHeight = _height;
		// Integer division. For example, a 602-pixel board gives 150-pixel tiles, and the 2
		// leftover pixels go unused.
		int btnWidth = boardWidth/width;
		int btnHeight= boardHeight/height;
		for(int i = 0; i < tiles.length; ++i) {
			tiles[i].setDimensions(btnWidth,btnHeight);
			tiles[i].align();
		}
	}
	
	/**
	 * @param r - row
	 * @param c - column
	 */
	public void moveHoleTo(int r, int c) {
		// Marks the new hole with -1 but leaves the old hole cell untouched.
		holeR = r;
		holeC = c;
		board[holeR][holeC] = -1;
		score.countMove();
		displayMoves();
		// The win check is skipped while shuffling, so a shuffle that passes through the solved
		// order doesn't end the game.
		if (shuffleCounter == 0 && finished()) {
			onFinish();
		}
	}
	
	public void onFinish() {
		score.finishGame();
		FlurryAgent.logEvent("game_finish");
	    // Fades in the picture if one is loaded, otherwise the medal. The attached listener's
	    // callbacks are all empty.
	    Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);
	    fadeInAnimation.setAnimationListener(animationTouchLockListener);
	    if(image!=null) {
	    	image.startAnimation(fadeInAnimation);
	    } else {
	    	victory.startAnimation(fadeInAnimation);
	    }
	}
	private boolean finished() {
    	// Checks only the 15 tile cells in row-major order; the last cell, where the hole must
    	// then be, is never read.
    	int tilesCount = height * width-1;
    	for(int i = 0; i < tilesCount; ++i) {
    		if(board[i / width][i % width]!=i) return false;
    	}
    	return true;
	}
	public void start(boolean displayMoves) {
		score.startGame();
		FlurryAgent.logEvent("game_start");
		if(displayMoves) {
			displayMoves();
		}
	}
	public void start() {
		start( true );
	}

	/**
	 * Jumps every tile straight to its solved cell with no animation. The hole is set to the fixed
	 * (3,3), which suits only the 4x4 grid.
	 */
	private void align() {
    	int tilesCount= height * width-1;
    	holeR = 3;
    	holeC = 3;
    	for(int i = 0; i < tilesCount; ++i) {
    		board[i / width][i % width] = i;
    		tiles[i].setCoords(i / width, i % width);
			tiles[i].align();
    	}
	}

	private int getRandomDirection() {
		// Directions 0 to 3 mean down, right, up and left in `shuffleMove`, so opposite directions
		// share a parity. The loop rejects only the exact opposite of the last direction. For
		// example, after 1, a 3 is redrawn, while 0, 1 and 2 are kept.
		int direction  = (int) (Math.random()*4);
		if(lastRandomDirection>=0) {
			while(direction % 2 == (lastRandomDirection % 2) && direction != lastRandomDirection ) {
				direction  = (int) (Math.random()*4); 
			}
		}
		return direction;				
	}

	private void shuffle() {
		lastRandomDirection=-1;
		// Only the first move is made here; each later one is started from `onTileMoved` after the
		// previous animation ends.
		shuffleCounter=SHUFFLE_COUNT;
		btnShuffle.setSelected(true);
		shuffleMove();
	}
	
	public void shuffleMove() {
		int direction = -1;
		boolean validMove = false;
		// Redraws until the direction has a neighbour to move. For example, with the hole at (3,3)
		// only 2 and 3 qualify. A corner always has two legal directions and at most one is the
		// rejected opposite, so the loop ends.
		while(!validMove) {
			direction = getRandomDirection();
			if(direction == 0 && holeR < height-1 ) {
				validMove = true;
				movingTile = true;
				tiles[board[holeR+1][holeC]].moveToHole(SHUFFLE_MOVE_DURATION);
				--shuffleCounter;
			} else if(direction == 1 && holeC < width-1 ) { 
				validMove = true;
				movingTile = true;
				tiles[board[holeR][holeC+1]].moveToHole(SHUFFLE_MOVE_DURATION);
				--shuffleCounter;
			} else if(direction == 2 && holeR > 0 ) {
				validMove = true;
				movingTile = true;
				tiles[board[holeR-1][holeC]].moveToHole(SHUFFLE_MOVE_DURATION);
				--shuffleCounter;
			} else if(direction == 3 && holeC > 0 ) {
				validMove = true;
				movingTile = true;
				tiles[board[holeR][holeC-1]].moveToHole(SHUFFLE_MOVE_DURATION);
				--shuffleCounter;
			}
		}
		lastRandomDirection = direction;
		// Stops as soon as the last animation is launched, so its `onTileMoved` won't chain a
		// further move.
		if(shuffleCounter<=0) {
			stopShuffling();
		}
	}
	public boolean isShuffling() {
		return shuffleCounter>0;
	}
	public void stopShuffling() {
		// Also calls `start()`, which calls `score.startGame` and refreshes the move display.
		shuffleCounter=0;
		btnShuffle.setSelected(false);
		start();
	}
	public boolean isFinished() {
		// True whenever the score isn't in its playing state, including before the first start.
		return !score.isPlaying();
	}
	public void moveTile(char direction, float x, float y, float z) {
	    // At `ROTATION_90`, the letters are remapped B to R, L to B, R to T and T to L; other
	    // rotations pass through unchanged.
	    switch (rotationFromNatural) {
	    case Surface.ROTATION_90:
	    	switch (direction) {
	    	case 'B':
	    		direction = 'R';
	    		break;
	    	case 'L':
	    		direction = 'B';
	    		break;
	    	case 'R':
	    		direction = 'T';
	    		break;
	    	case 'T':
	    		direction = 'L';
	    		break;
	    	}
		}
		// Measured from the end of the last tile animation, the time set in `onTileMoved`.
		long waited = System.currentTimeMillis()-lastSensorTime;
		// Needs no animation running, a non-neutral tilt, and at least `sensorIgnoreTime` (200 ms)
		// of waiting.
		if (!movingTile && direction != 'X' && waited >= sensorIgnoreTime ) {
			switch (direction) {
			case 'B':
				// Each letter names the way the tile slides; 'B' moves the tile above the hole
				// down. Reversing the last move needs `oppositeIgnoreTime`. For example, after
				// 'T', a 'B' at 500 ms is ignored and one at 1000 ms is accepted.
				if (holeR > 0 && (lastSensorDirection!='T' || waited >= oppositeIgnoreTime)) {
					movingTile = true;
					tiles[board[holeR - 1][holeC]].moveToHole();
					lastSensorDirection = direction;
				}
				break;
			case 'L':
				if (holeC < width-1 && (lastSensorDirection!='R' || waited >= oppositeIgnoreTime)) { 
					movingTile = true;
					tiles[board[holeR][holeC + 1]].moveToHole();
					lastSensorDirection = direction;
				}
				break;
			case 'R':
				if (holeC > 0 && (lastSensorDirection!='L' || waited >= oppositeIgnoreTime)) {
					movingTile = true;
					tiles[board[holeR][holeC - 1]].moveToHole();
					lastSensorDirection = direction;
				}
				break;
			case 'T':
				if (holeR < height-1 && (lastSensorDirection!='B' || waited >= oppositeIgnoreTime)) {
					movingTile = true;
					tiles[board[holeR + 1][holeC]].moveToHole();
					lastSensorDirection = direction;
				}
				break;
			}
		}
	}
    public void onTileMoved(ImageButtonTile tile) {
    	// Clears the animation lock, chains the next shuffle move if one is pending, and starts
    	// the sensor wait from now.
    	movingTile = false;
    	if(isShuffling()) {
    		shuffleMove();
    	}
       	lastSensorTime = System.currentTimeMillis();
    }
    
    private void toggleNumbers() {
    	// Numbers can be hidden only over a picture. Without one, the tiles show only the plain
    	// border, so numbers are forced back on.
    	if(image!=null) {
	    	showNumbers=!showNumbers;
    	} else {
    		showNumbers=true;
    	}
    	updateBtnNumbers();
    	int id;
    	int tilesCount=height*width-1;
    	for(int i = 0; i < tilesCount; ++i) {
    		id = showNumbers ? getResources().getIdentifier("num_" + String.valueOf(i+1), "drawable", getPackageName()) : 0;
			tiles[i].setImageResource(id);
    	}
    	
    }
    private void removePicture() {
    	if(image!=null) {
	    	int tilesCount=height*width-1;
	    	for(int i = 0; i < tilesCount; ++i) {
	    		// Restores the plain bordered backgrounds before clearing `image`. Then
	    		// `toggleNumbers`, seeing no picture, turns the numbers back on.
	    		tiles[i].setBackgroundResource(R.drawable.button_border);
	    	}
	    	image=null;
	    	toggleNumbers();
    	}
    }
	private void loadPicture() {
        imageFile = new File(Environment.getExternalStorageDirectory(), IMAGE_FILENAME);
        imageUri = Uri.fromFile(imageFile);
        // The crop aspect and output size equal the board's pixel size, so the crop matches the
        // board exactly. The result is written to `imageFile` rather than returned in the intent.
        Intent pickIntent = new Intent(Intent.ACTION_PICK, null );
        pickIntent.setType("image/*");
		pickIntent.putExtra("crop", "true");
		pickIntent.putExtra("aspectX", boardWidth);
		pickIntent.putExtra("aspectY", boardHeight);
		pickIntent.putExtra("outputX", boardWidth);
		pickIntent.putExtra("outputY", boardHeight);		
        pickIntent.putExtra("scale", true);
        pickIntent.putExtra("output", imageUri);
        pickIntent.putExtra("outputFormat",	Bitmap.CompressFormat.JPEG.name());
        
		startActivityForResult( pickIntent, CHOOSE_PICTURE);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	    switch(requestCode) {
		    case CHOOSE_PICTURE:
		    	// A cancelled pick does nothing; only `RESULT_OK` with data goes on to load the
		    	// picture.
		    	if (resultCode == RESULT_OK ) {
		    		if (data == null) {
		    			Toast.makeText(this, R.string.e_no_img, Toast.LENGTH_SHORT).show();
		    			return;
		    		}
		    		try {
		    			image = new ImageView( this );
		    			image.setVisibility(View.INVISIBLE);
		    	        // The picture is read from imageFile, where the picker was asked to write
		    	        // its crop. data is only used to tell whether something came back. If
		    	        // decoding fails, the Throwable handler below clears image and shows the error.
		    	        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
		    	        // Scaled to the board's exact pixel size so the slice offsets line up with
		    	        // the tiles.
		    	        bitmap = Bitmap.createScaledBitmap(bitmap, boardWidth, boardHeight, true);
		    	        image.setImageBitmap(bitmap);
		    	        gameBoardLayout.addView(image);
		    	        showNumbers = false;
		    	        updateBtnNumbers();
		    	        // The board is aligned before slicing because pieces are handed out by
		    	        // tile index. The solved order then shows the whole picture, which stays
		    	        // hidden under the tiles until `onFinish` fades it in.
		    	        align();
		    	        sliceImageToTiles(bitmap);
	                } catch (Throwable e) {
	                        image = null;
	                        Toast.makeText(this, R.string.e_img_processing, Toast.LENGTH_SHORT).show();
	                }

		        }
		        break;
		    default:
		    	break;
	    }
	}
	
	
	/**
	 * Attached to the finish fade in `onFinish`; its callbacks are all empty.
	 */
	public Animation.AnimationListener animationTouchLockListener = new Animation.AnimationListener() {
	    
	    @Override
	    public void onAnimationStart(Animation animation) {
	    }

	    @Override
	    public void onAnimationRepeat(Animation animation) {
	    }

	    @Override
	    public void onAnimationEnd(Animation animation) {
	    }
	};

}
