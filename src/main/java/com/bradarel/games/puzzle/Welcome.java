/*
 * Runs the game's main menu: it prepares the bitmaps, paint and click sound that
 * ShowFactory.drawWelcome reads through this activity, and routes the menu choices. onCreate makes
 * the window full-screen, keeps the screen on and locks portrait mode. It then calls init, which
 * sets up the payment, statistics and gold platforms, reads the screen size and builds scaled
 * assets, and only then calls loadViews to inflate the layout and keep the WelcomeView. goList,
 * goGallery and more play the click and open other screens. Back opens an exit dialog instead of
 * closing at once.
 */
package com.bradarel.games.puzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.bradarel.conf.Config;
import com.bradarel.conf.GlobleData;
import com.bradarel.pipeline.gold.GoldNotifier;
import com.bradarel.pipeline.param.ParamManager;
import com.bradarel.pipeline.stat.StatManager;
import com.bradarel.util.device.CYManager;
import com.wiyun.game.WiGame;

import java.util.Random;

/**
 * The first scene of this game.
 * 
 */
public class Welcome extends Activity implements GoldNotifier {

	// Define the scale of the game interfaces.
	protected final static float WIDTH = 320, HEIGHT = 480;
	/**
	 * Actual screen size in pixels, filled in by init and zero until then; all drawing sizes are
	 * derived from it.
	 */
	protected float Width = 0, Height = 0;

	// Components.
	protected WelcomeView wv = null;
	protected Paint pButton = null;
	protected Bitmap background = null, button = null;
	protected FontMetrics fontMetrics = null;

	// Sound
	private SoundPool soundPool = null;
	/**
	 * Sound ID returned by SoundPool.load in init; -1 until then.
	 */
	private int soundClick = -1;

	/**
	 * Set the orientation of this Activity.
	 * 
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// init comes first so the bitmaps and paint used for drawing already exist when the layout
		// and its view are created.
		init();
		loadViews();
	}
	
	// / 初始化一系列工作。
	// / 1. 初始化支付平台
	// / 2. 初始化积分平台
	// / 3. 刷新积分平台的积分。
	// / 4. 界面数据的初始化
	private void init(){
		/**
		 * 设置支付平台的默认图标
		 * */
		Config.gm.setIcon(R.drawable.icon);

		// / 是否显示“更多游戏”以在线参数为准
		if (GlobleData.USE_GOLD_ONLINE_SWITCH)
			GlobleData.USE_MORE = ParamManager.getGoldStatus(null, this,
					"2010");

		// / 统计平台初始化
		StatManager.onInit(Config.getStatOffer(), this);
		
		// / 积分平台初始化
		Config.gm.init(Config.getGoldOffer(), this);

		// / 刷新积分数据
		Config.gm.refreshGold(Config.getGoldOffer(), this);

		// Calculate the proper scale.
		Width = CYManager.getScreenSize(this).nWidth;
		Height = CYManager.getScreenSize(this).nHeight;

		// Background image
		Bitmap sawBG = ((BitmapDrawable) getResources().getDrawable(
				GlobleData.imgResource[(new Random()).nextInt(GlobleData.imgResource.length)])).getBitmap();
		Matrix matrix = new Matrix();
		// Stretches the picture to the full screen without keeping its aspect ratio: a 320x480
		// picture on a 480x800 screen is scaled by 1.5 horizontally and about 1.67 vertically.
		matrix.postScale(Width / sawBG.getWidth(), Height / sawBG.getHeight());
		background = Bitmap.createBitmap(sawBG, 0, 0, sawBG.getWidth(),
				sawBG.getHeight(), matrix, true);

		// Button
		float realButtonWidth = Width * 4 / 5;
		// The button is 4/5 of the screen width and 1/9 of its height, for example about 384x89 on
		// a 480x800 screen.
		float realButtonHeight = Height / 9;
		Bitmap sawButton = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.button_gray)).getBitmap();
		Matrix matrixButton = new Matrix();
		matrixButton.postScale(realButtonWidth / sawButton.getWidth(),
				realButtonHeight / sawButton.getHeight());
		button = Bitmap.createBitmap(sawButton, 0, 0, sawButton.getWidth(),
				sawButton.getHeight(), matrixButton, true);
		pButton = new Paint(Paint.ANTI_ALIAS_FLAG);
		pButton.setTextSize(25.0f);
		pButton.setColor(getResources().getColor(R.color.button));
		// Scale the text so that it fills 80% of the button height.
		float realTextSize = 25.0f
				* (button.getHeight() / GlobleData.getTextHeight(pButton))
				* 0.8f;
		// The text size grows in proportion to the button height: if the text is 30 px tall at
		// size 25 and the button is 90 px tall, the new size is 25 * 3 * 0.8 = 60.
		pButton.setTextSize(realTextSize);
		fontMetrics = pButton.getFontMetrics();

		// / 声音设置，最多同时播放10个音效。
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		// SoundPool.load works asynchronously, so a click played before loading finishes may be
		// silent.
		soundClick = soundPool.load(this, R.raw.click, 0);
	}

	/**
	 * Play the "button click" sound unless muted.
	 * 
	 */
	private void playSound() {
		// A negative isMute value mutes the click; zero or any positive value plays it.
		if (GlobleData.isMute >= 0) {
			soundPool.play(soundClick, 1, 1, 0, 0, 1);
		}
	}

	/**
	 * Load the views layout file.
	 * 
	 */
	private void loadViews() {
		setContentView(R.layout.welcome);
		wv = (WelcomeView) findViewById(R.id.wv);
	}

	@Override
	protected void onDestroy() {
		WiGame.destroy(this);
		// The pool is released here, so playSound must not run after onDestroy.
		soundPool.release();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// / 统计平台调用
		super.onPause();
		StatManager.onPause(Config.getStatOffer(), this);
	}

	@Override
	protected void onResume() {
		// / 统计平台调用
		super.onResume();
		StatManager.onResume(Config.getStatOffer(), this);
	}

	/**
	 * 开始游戏
	 */
	protected void goList() {
		playSound();
		Intent intent = new Intent(this, Puzzle.class);
		startActivity(intent);
	}

	/**
	 * 进入图库界面。
	 */
	protected void goGallery() {
		playSound();
		Intent intent = new Intent(this, GalleryShow.class);
		startActivity(intent);
	}

	/**
	 * 进入更多游戏界面。
	 */
	protected void more() {
		if (GlobleData.USE_MORE) {
			playSound();
			// The USE_MORE check makes this a no-op when the option is switched off, whichever
			// caller invokes it.
			GlobleData.more(this);
		}
	}

	/**
	 * 如果返回按钮，询问是否退出游戏。
	 */
	protected void showExitDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);

		ad.setMessage(getBaseContext().getResources().getString(
				R.string.exit));
		ad.setCancelable(true);
		/* 确定按钮点击事件. */
		ad.setPositiveButton(
				getBaseContext().getResources().getString(R.string.positive),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		// The "more" choice is added to the dialog only when that option is enabled; otherwise the
		// dialog offers just the confirm button.
		if (GlobleData.USE_MORE)
			ad.setNegativeButton(
					getBaseContext().getResources().getString(
							R.string.menu_more),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							more();
						}
					});

		ad.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Returning true consumes Back, so the activity closes only if the user confirms in the
		// dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	/** 积分平台的接口实现 */
	public void notifyUpdate(int restTotal) {
	}

	/**
	 * Both gold-platform callbacks are empty, so balance updates and failures are ignored here.
	 */
	public void notifyFailed(String errInfo) {
	}
}
