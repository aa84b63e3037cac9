/*
 * Runs a picture puzzle with two modes shared through protected fields. List mode shows the
 * current level's picture, grayed while locked, with arrows and a start button; puzzle mode cuts
 * the picture into a 5x4 grid of tiles and shuffles them. init prepares screen-scaled bitmaps,
 * sounds and the saved level and unlock state before loadViews sets the layout, and PuzzleView's
 * touch handling drives newGame, prevLevel, nextLevel, checkFinish and endGame. Gold unlocks queue
 * a level and ask the gold manager to spend, and the GoldNotifier callbacks settle queued levels
 * oldest first.
 */
package com.bradarel.games.puzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.bradarel.conf.Config;
import com.bradarel.conf.GlobleData;
import com.bradarel.pipeline.ads.AdsManager;
import com.bradarel.pipeline.gold.GoldNotifier;
import com.bradarel.pipeline.param.ParamManager;
import com.bradarel.pipeline.stat.StatManager;
import com.bradarel.util.device.CYManager;
import com.bradarel.util.img.CYImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Implements GoldNotifier so the gold manager can report spend results back to this activity
 * through notifyUpdate and notifyFailed.
 */
public class Puzzle extends Activity implements GoldNotifier {
	// --------------------------- CONSTANTS -----------------------------
	/** about Ad view */
	protected static final float AD_HEIGHT = 50;

	/** Max row num of Puzzle */
	protected static final int MAX_ROW = 5;
	/** Max column num of Puzzle */
	protected static final int MAX_COL = 4;
	/** In list view */
	protected static final int MODE_LIST = 0;
	/** In puzzle view */
	protected static final int MODE_PUZZLE = 1;
	/** Win sound */
	protected static final int SOUND_WIN = 0;
	/** Puzzle move sound */
	protected static final int SOUND_MOVE = 1;
	/** Page change sound */
	protected static final int SOUND_CHANGE = 2;
	/** Game start sound */
	protected static final int SOUND_START = 3;
	/** Base screen width */
	protected static final float BASE_WIDTH = 320;
	/** Base screen height */
	protected static final float BASE_HEIGHT = 480;


	// --------------------------- VARIABLES ----------------------------

	/** Game width */
	protected float Width = 0;
	/** Game height */
	protected float Height = 0;
	/** Showing region scale (x direction) related to screen */
	protected float scaleX = 0;
	/** Showing info board height */
	protected float info_board_heigt = 0;
	/** Tile width */
	protected float tileWidth = 0;
	/** Tile height */
	protected float tileHeight = 0;

	// --------------------------- OBJECTS ----------------------------

	/** Puzzle draw view */
	protected PuzzleView pv = null;
	/** Bottom view */
	protected BottomView bv = null;
	/** Advertisement layout */
	protected LinearLayout adLayout = null;
	/** Advertisement View */
	protected View adView = null;
	/** puzzle Tiles Bitmap */
	protected Bitmap[][] PuzzleTiles = null;
	/** puzzle Tiles Object */
	protected Tile[][] PuzzleMap = null;
	/** show bitmap */
	protected Bitmap ShowPic = null;
	/** left arrow bitmap */
	protected Bitmap left = null;
	/** right arrow bitmap */
	protected Bitmap right = null;
	/** button bitmap */
	protected Bitmap button = null;
	/** paint of text for button */
	protected Paint pButton = null;
	/** fontMetrics for button */
	protected Paint.FontMetrics fontMetrics = null;
	/** bottom bitmap */
	protected Bitmap bottom = null;
	/** Save game hanle */
	protected SharedPreferences saveHandle = null;

	/** mode handle */
	protected int showMode = MODE_LIST;
	/** current level */
	protected int level = 0;
	/** unlock status of each level */
	protected int[] levelInfo = null;
	/** moves */
	protected int steps = 0;

	/** Audio sound pool */
	private SoundPool soundPool = null;

	/** win audio */
	private int soundWin = -1;
	/** move audio */
	private int soundMove = -1;
	/** change audio */
	private int soundChange = -1;
	/** Start game audio number */
	private int soundStart = -1;

	/** level queue to be unlock */
	private Queue<Integer> unlockList = new LinkedList<Integer>();
	/** Price for one unlock */
	private int price = 100;
	/** handler used for unlock succeeded */
	private Handler unLockHandler = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// full screen mode and keep screen on
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Layout sizes are taken once from the screen size in init, so a fixed portrait
		// orientation keeps them matching the window.
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// init runs before loadViews so Width, Height and the bitmaps already exist when
		// PuzzleView is measured and its surface is first drawn.
		init();
		loadViews();
	}

	// -------------------------- INIT METHODS --------------------------

	/** Load surface views */
	private void loadViews() {
		setContentView(R.layout.main);

		pv = (PuzzleView) this.findViewById(R.id.pv);
		bv = (BottomView) this.findViewById(R.id.bv);

		adLayout = (LinearLayout) this.findViewById(R.id.AdLinearLayout);

		// The returned view is kept in adView so onDestroy can pass the same view to destoryAds.
		if(!GlobleData.USE_AD_ONLINE_SWITCH || ParamManager.getAdsStatus(null, this, "2010")) {
			// show ads only when the online switch allows it
			adView = AdsManager.showAds(Config.getOffer(), this, adLayout, adView);
		}

	}

	/** Init easy variables */
	private void init() {
		// online switch for the "more" menu
		if (GlobleData.USE_GOLD_ONLINE_SWITCH) {
			// USE_MORE decides which menu resource onCreateOptionsMenu inflates, with or without
			// the "more" item.
			GlobleData.USE_MORE = ParamManager.getGoldStatus(null, this, "2010");
		}

		// init gold manager
		Config.gm.init(Config.getGoldOffer(), this);

		//Refresh gold num
		Config.gm.refreshGold(Config.getGoldOffer(), this);

		// Built on the UI thread in onCreate, so a message posted from notifyUpdate runs endGame
		// on the main thread whatever thread the callback came from; the message's content is not
		// read.
		unLockHandler = new Handler() {

			public void handleMessage(Message msg) {
				endGame();
			}

		};

		// Game screen size
		Width = CYManager.getScreenSize(this).nWidth;
		// The board height leaves out the AD_HEIGHT strip used by the ad and bottom bitmap, e.g. a
		// 480-pixel-tall screen gives a 430-pixel board.
		Height = CYManager.getScreenSize(this).nHeight - AD_HEIGHT;

		//init globle data
		saveHandle = this.getSharedPreferences("com.bradarel.games.puzzle.Dog.Afghan_Hound.gm.SAVE_HANDLE", Context.MODE_PRIVATE);
		// level and levelInfo must be loaded before createShowPic, which indexes levelInfo[level].
		level = GlobleData.getLastPlay(saveHandle);
		levelInfo = GlobleData.getLevlInfo(saveHandle);
		
		//create image
		createShowPic(GlobleData.imgResource[level]);

		// Button related images
		float realButtonWidth = Width * 3 / 5;
		// The button is 3/5 of the width and 1/9 of the board height, e.g. 192 by about 47.8 on a
		// 320x430 board.
		float realButtonHeight = Height / 9;
		Bitmap sourceButton = ((BitmapDrawable) getResources().getDrawable(R.drawable.button_blue)).getBitmap();
		Matrix matrix = new Matrix();
		matrix.postScale(realButtonWidth / sourceButton.getWidth(), realButtonHeight / sourceButton.getHeight());
		button = Bitmap.createBitmap(sourceButton, 0, 0, sourceButton.getWidth(), sourceButton.getHeight(), matrix, true);
		pButton = new Paint(Paint.ANTI_ALIAS_FLAG);
		pButton.setTextSize(25);
		pButton.setColor(getResources().getColor(R.color.button));
		// Text height is measured at size 25, then 25 is scaled by the ratio of button height to
		// that measured height, times 0.8, so the label fills about 80 percent of the button's
		// height.
		float realTextSize = 25 * (button.getHeight() / GlobleData.getTextHeight(pButton)) * 0.8f;
		pButton.setTextSize(realTextSize);
		fontMetrics = pButton.getFontMetrics();

		// Arrow
		realButtonWidth = Width * 1 / 5;
		// The arrows are square, a fifth of the width on each side, e.g. 64x64 on a 320-wide
		// screen.
		realButtonHeight = realButtonWidth;
		Bitmap sourceRight = ((BitmapDrawable) getResources().getDrawable(R.drawable.right)).getBitmap();
		Matrix matrixRight = new Matrix();
		matrixRight.postScale(realButtonWidth / sourceRight.getWidth(), realButtonHeight / sourceRight.getHeight());
		right = Bitmap.createBitmap(sourceRight, 0, 0, sourceRight.getWidth(), sourceRight.getHeight(), matrixRight, true);
		
		Bitmap sourceLeft = ((BitmapDrawable) getResources().getDrawable(R.drawable.left)).getBitmap();
		Matrix matrixLeft = new Matrix();
		matrixLeft.postScale(realButtonWidth / sourceLeft.getWidth(), realButtonHeight / sourceLeft.getHeight());
		left = Bitmap.createBitmap(sourceLeft, 0, 0, sourceLeft.getWidth(), sourceLeft.getHeight(), matrixLeft, true);
		
		// Bottom
		Bitmap sourceBottom = ((BitmapDrawable) getResources().getDrawable(R.drawable.bottom)).getBitmap();
		Matrix matrixBottom = new Matrix();
		// Stretched to the full width and AD_HEIGHT tall, matching the strip subtracted from
		// Height.
		matrixBottom.postScale(Width / sourceBottom.getWidth(), AD_HEIGHT / sourceBottom.getHeight());
		bottom = Bitmap.createBitmap(sourceBottom, 0, 0, sourceBottom.getWidth(), sourceBottom.getHeight(), matrixBottom, true);
	
		//audio
		soundPool = new SoundPool(10,AudioManager.STREAM_SYSTEM,5);
		// SoundPool.load returns ids used later by playSound; loading is asynchronous, so a play
		// before a sample is ready may be silent.
		soundWin = soundPool.load(this, R.raw.win, 0);
		soundMove = soundPool.load(this, R.raw.move, 0);
		soundChange = soundPool.load(this, R.raw.change, 0);
		soundStart = soundPool.load(this, R.raw.start, 0);
	}
	
	/** Create show picture, gray while the level is locked */
	private void createShowPic(int imgId) {
		Bitmap source = ((BitmapDrawable) getResources().getDrawable(imgId)).getBitmap();
		Matrix matrix = new Matrix();
		// The picture is stretched to the board's Width by Height independently in each direction,
		// so its aspect ratio is not kept.
		matrix.postScale(Width / source.getWidth(), Height / source.getHeight());
		ShowPic = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		
		// The check reads levelInfo[level], not anything tied to imgId, so callers must set level
		// before calling.
		if(levelInfo[level] == 0) {
			ShowPic = CYImage.toGrayscale(ShowPic);
		}
	}

	// -------------------------- TOOL METHODS --------------------------

	/** New game */
	protected void newGame() {
		// Saved as the last played level so the next launch opens on it.
		GlobleData.setLastPlay(saveHandle, level);
		playSound(SOUND_START);
		steps = 0;
		showMode = MODE_PUZZLE;
		// createTiles also sets tileWidth and tileHeight, which the Tile constructors below need,
		// so it must run first.
		PuzzleTiles = createTiles(GlobleData.imgResource[level]);

		//disorder the order of map
		List<Bitmap> list = new ArrayList<Bitmap>();
		for(int i=0;i<MAX_ROW;i++){
			for(int j=0;j<MAX_COL;j++){
				list.add(PuzzleTiles[i][j]);
			}
		}
		// The 20 tile bitmaps were collected row by row; the shuffled list is dealt back in the
		// same row-major order.
		Collections.shuffle(list);

		//creat puzzleMap
		int count = 0;
		PuzzleMap = new Tile[MAX_ROW][MAX_COL];
		for(int i=0;i<MAX_ROW;i++){
			for(int j=0;j<MAX_COL;j++){
				// Each Tile keeps its own grid slot and size; only its pic differs from
				// PuzzleTiles, and PuzzleView swaps pic references between slots.
				PuzzleMap[i][j] = new Tile(i, j, tileWidth, tileHeight, 0, 0, list.get(count));
				count++;
			}
		}
		pv.refresh();
	}

	/** Check finish the mission */
	protected boolean checkFinish() {
		boolean isFinish = true;
		for(int i=0;i<MAX_ROW;i++){
			for(int j=0;j<MAX_COL;j++){
				// Compares Bitmap references: the puzzle is solved when each slot holds the exact
				// object createTiles made for it. break leaves only the inner loop, but isFinish
				// stays false once cleared.
				if(PuzzleMap[i][j].pic != PuzzleTiles[i][j]){
					isFinish = false;
					break;
				}
			}
		}

		// the first completion unlocks the level
		if(isFinish) {
			// Only the first completion writes the unlock to storage, and the preview is rebuilt
			// so it loses its gray.
			if(levelInfo[level] == 0) {
				levelInfo[level] = 1;
				GlobleData.setLevelInfo(saveHandle, levelInfo);
				createShowPic(GlobleData.imgResource[level]);

			}
			
			submitScore();
		}
		return isFinish;
	}

	/** submit score */
	private void submitScore(){
		unlockAchievement();
	}

	/** End a game */
	protected void endGame() {
		showMode = MODE_LIST;
		// Redraws in list mode, showing the level preview instead of the tiles.
		pv.refresh();
	}

	/** creat rect tiles for show */
	protected Bitmap[][] createTiles(int imgId) {

		//Rect array
		Bitmap[][] pic = new Bitmap[MAX_ROW][MAX_COL];

		Bitmap source = ((BitmapDrawable) getResources().getDrawable(imgId)).getBitmap();
		Matrix matrix = new Matrix();
		// The same matrix is applied to each source sub-rectangle, scaling it to screen size.
		// Example: a 640x1000 source on a 320x430 board gives source tiles of 160x200, scaled by
		// 0.5 and 0.43 to about 80x86, matching tileWidth and tileHeight.
		matrix.postScale(Width / source.getWidth(), Height / source.getHeight());

		// Tile sizes in screen pixels, used by Tile and by PuzzleView.trans2Position to map
		// touches to rows and columns.
		tileWidth = Width / MAX_COL;
		tileHeight = Height / MAX_ROW;
		float tileW = source.getWidth() / (float) MAX_COL;
		float tileH = source.getHeight() / (float) MAX_ROW;

		for(int i=0;i<MAX_ROW;i++){
			for(int j=0;j<MAX_COL;j++){
				// Column j selects the x offset and row i the y offset in the source image.
				pic[i][j] = Bitmap.createBitmap(source, (int)(j*tileW), (int)(i*tileH), (int)tileW, (int)tileH, matrix, true);
			}
		}
		return pic;
	}

	/** Next level */
	protected void nextLevel() {
		// At the last level nothing happens and no sound plays; prevLevel does the same at level
		// 0.
		if(level == GlobleData.imgResource.length - 1) {
			return;
		}
		playSound(SOUND_CHANGE);

		level++;
		createShowPic(GlobleData.imgResource[level]);
		pv.refresh();
	}

	/** Pre level */
	protected void prevLevel() {
		if(level == 0) {
			return;
		}

        playSound(SOUND_CHANGE);

		level--;
		createShowPic(GlobleData.imgResource[level]);
		pv.refresh();
	}

	/** Play a sound unless muted */
	protected void playSound(int sound){
		// isMute is treated as a sign: non-negative plays sounds, negative mutes; the mute menu
		// item flips it by multiplying by -1.
		if(GlobleData.isMute >= 0) {
			switch (sound) {
			case SOUND_WIN:
				soundPool.play(soundWin, 1, 1, 0, 0, 1);
				break;
			case SOUND_MOVE:
				soundPool.play(soundMove, 1, 1, 0, 0, 1);
				break;
			case SOUND_CHANGE:
				soundPool.play(soundChange, 1, 1, 0, 0, 1);
				break;
			case SOUND_START:
				soundPool.play(soundStart, 1, 1, 0, 0, 1);
				break;
			default:
				break;
			}
		}
	}

	// -------------------------- SETTING MENU ----------------------------

	/** load menu by xml */
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();

		// USE_MORE may have been set from the online switch in init.
		if(GlobleData.USE_MORE) {
			inflater.inflate(R.menu.menu_puzzle, menu);
		}else {
			inflater.inflate(R.menu.menu_puzzle_nomore, menu);
		}
		return true;
	}

	/** select menu action which is need to focus on for some items */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		// more item
		case R.id.menu_more:
			GlobleData.more(this);
			break;
		// new game
		case R.id.menu_newgame:
			showRestartDialog();
			break;
			// music on/off
		case R.id.menu_mute:
			GlobleData.isMute *= -1;
			break;
			// unlock
		case R.id.menu_unlock:
			showUnlockCheckDialog();
			break;
			// default situation
		default:
			// Returning false passes unhandled items on to default menu handling.
			return false;
		}
		return true;
	}

	// -------------------------- RESPONSE ACTION ----------------------------

	/** Show restart dialog */
	private void showRestartDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setMessage(getBaseContext().getResources().getString(R.string.restart));
		ad.setCancelable(true);
		ad.setPositiveButton(getBaseContext().getResources().getString(R.string.positive),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				endGame();
			}
		});

		// A locked level offers an unlock button in place of the negative button.
		if(levelInfo[level] == 0) {
			ad.setNeutralButton(getBaseContext().getResources().getString(R.string.unlock_bt),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					showUnlockCheckDialog();
				}
			});
		}else {
			ad.setNegativeButton(getBaseContext().getResources().getString(R.string.negative),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		}

		ad.show();
	}

	/** click back key, response */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in puzzle mode is consumed to ask before leaving the game; in list mode it falls
		// through to default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && MODE_PUZZLE == showMode) {
			showRestartDialog();
		}else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/** Unlock by Golds */
	private void unlockByGolds() {
		if(1 == levelInfo[level]) {
			showNoNeedDialog();
		}else {
			// After the earn-gold dialog is shown, execution still continues: the level is queued
			// and the spend requested, and the outcome arrives through notifyUpdate or
			// notifyFailed.
			if(Config.gm.getGold() < price) {
				showEarnGoldDialog();
			}

			// Queued before the spend request so the callback can find it; the queue pairs each
			// gold-manager reply with the oldest pending request.
			unlockList.add(level);
			//cost gold
			Config.gm.spendGold(Config.getGoldOffer(), this, price);

		}
	}

	/** Show no need dialog */
	private void showNoNeedDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setMessage(getBaseContext().getResources().getString(R.string.unlock_gold_no_need));
		ad.setCancelable(true);
		ad.setPositiveButton(getBaseContext().getResources().getString(R.string.positive),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		ad.show();
	}

	/** Show unlock check dialog */
	private void showUnlockCheckDialog() {
		// The message joins, with spaces: the head text, the price, the tip text, the current gold
		// and the gold name.
		String msg = getBaseContext().getResources().getString(R.string.unlock_msg_tip_head) + " " + price + " " 
					+ getBaseContext().getResources().getString(R.string.unlock_msg_tip) + " " + Config.gm.getGold()
					+ " " +getBaseContext().getResources().getString(R.string.unlock_gold_name);
		AlertDialog.Builder adUnlock = new AlertDialog.Builder(this);
		adUnlock.setMessage(msg);
		// Not cancelable, so the player must choose one of the two buttons.
		adUnlock.setCancelable(false);
		adUnlock.setPositiveButton(getBaseContext().getResources().getString(R.string.positive),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				unlockByGolds();
			}
		});

		adUnlock.setNegativeButton(getBaseContext().getResources().getString(R.string.negative),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		adUnlock.show();
	}

	/** Show unlock earnGold dialog */
	private void showEarnGoldDialog() {
		String msg = getBaseContext().getResources().getString(R.string.unlock_msg_failed);
		AlertDialog.Builder adGold = new AlertDialog.Builder(this);
		adGold.setMessage(msg);
		adGold.setCancelable(false);
		adGold.setPositiveButton(getBaseContext().getResources().getString(R.string.positive),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Puzzle.this is needed because this inside the listener refers to the listener
				// itself.
				Config.gm.showOffer(Config.getGoldOffer(), Puzzle.this);
			}
		});

		adGold.setNegativeButton(getBaseContext().getResources().getString(R.string.negative),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		adGold.show();
	}

	private void unlockAchievement(){
	}

	// -------------------------- LIFE  STYLE ----------------------------
	/** Pause the activity */
	@Override
	protected void onPause() {
		super.onPause();
		// Stats get matching pause and resume calls for each visible period.
		StatManager.onPause(Config.getStatOffer(), this);
	}

	/** Resume the activity */
	@Override
	protected void onResume() {
		super.onResume();
		StatManager.onResume(Config.getStatOffer(), this);
	}

	/** Clean up the data */
	@Override
	protected void onDestroy() {
		AdsManager.destoryAds(Config.getOffer(), adView, this);
		// The pool is released here and must not be played after destroy.
		soundPool.release();
		super.onDestroy();
	}

	// -------------------------- CALL BACK ----------------------------

	@Override
	public void notifyFailed(String failedLog) {
		// A refused spend settles the oldest queued unlock
		unlockList.poll();
	}

	/**
	 * Only a negative change with a pending unlock settles a request; gold gains and spends with
	 * nothing queued leave levels unchanged.
	 */
	@Override
	public void notifyUpdate(int changeValue) {
		// Minus gold for unlock solution
		if (changeValue < 0 && unlockList.size() > 0) {
			// Takes the oldest queued level, matching the order of unlockByGolds calls.
			int unlockLevel = unlockList.poll();
			if (levelInfo[unlockLevel] == 0) {
				// A level that was already unlocked when its spend came through is not written
				// again.
				levelInfo[unlockLevel] = 1;
				GlobleData.setLevelInfo(saveHandle, levelInfo);
				// The preview is rebuilt for the current level, so it changes color only when the
				// unlocked level is the one shown.
				createShowPic(GlobleData.imgResource[level]);

				// Only when the current level was unlocked is a message posted, which returns to
				// list mode through unLockHandler.
				if (unlockLevel == level) {
					Message m = new Message();
					m.what = 1;
					unLockHandler.sendMessage(m);
				}
			}
		}
	}

}
