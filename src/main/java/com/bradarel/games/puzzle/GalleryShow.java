/*
 * Shows the player's unlocked puzzle images in an endlessly looping, swipeable gallery, and lets
 * the user save the selected image to external storage as a JPEG or set it as wallpaper. At
 * creation, init reads saved level progress from shared preferences and builds posInfo, the list
 * of unlocked level indices; loadViews then binds the adapter. The adapter and the selection
 * listener both map gallery positions through posInfo. The selected image's resource id is kept in
 * nowIds, which the options menu actions read. Pause, resume and destroy are passed on to the
 * stats, ad and game services.
 */
package com.bradarel.games.puzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.conf.Config;
import com.bradarel.conf.GlobleData;
import com.bradarel.pipeline.ads.AdsManager;
import com.bradarel.pipeline.gold.GoldNotifier;
import com.bradarel.pipeline.param.ParamManager;
import com.bradarel.pipeline.stat.StatManager;
import com.bradarel.util.device.CYManager;
import com.wiyun.game.WiGame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GalleryShow extends Activity implements GoldNotifier {
	private Gallery gallery = null; // 相册
	protected LinearLayout layout = null;
	protected TextView tv = null;
	/**
	 * Default used only until init replaces it with the real screen width, which sizes each
	 * gallery image.
	 */
	protected int Width = 320;
	/**
	 * Starts at the first image resource even if that level is locked; the selection listener
	 * overwrites it.
	 */
	protected int nowIds = 0;
	protected int countLevel = 0;
	protected int[] levelInfo = null;
	/**
	 * Holds the indices of levelInfo entries above zero, in order; for levelInfo {3,0,1} it
	 * becomes {0,2}.
	 */
	protected int[] posInfo = null;
	protected SharedPreferences saveHandle = null;
	protected LinearLayout adLayout = null;
	protected View adView = null;
	protected final static String BASE_DIR = "/sdcard/BradarelPuzzle/";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init must run first: it requests the no-title feature, which Android accepts only before
		// setContentView in loadViews, and it builds posInfo, which the adapter reads.
		init();
		loadViews();

	}

	private void init() {
		/** 在线参数开关 */
		if (GlobleData.USE_GOLD_ONLINE_SWITCH) {
			// USE_MORE decides which menu resource onCreateOptionsMenu inflates.
			GlobleData.USE_MORE = ParamManager.getGoldStatus(null, this, "2010");
		}

		/** 积分模块 */
		Config.gm.init(Config.getGoldOffer(), this);
		Config.gm.refreshGold(Config.getGoldOffer(), this);
		/** 隐藏标题栏 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		/** 全屏模式 */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		/** 保持屏幕高亮 */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 设置竖屏模式
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		/** 屏幕尺寸 */
		Width = CYManager.getScreenSize(GalleryShow.this).nWidth;

		/** 保存数据 */
		saveHandle = getSharedPreferences("com.bradarel.games.puzzle.Dog.Afghan_Hound.gm.SAVE_HANDLE", Context.MODE_PRIVATE);
		levelInfo = GlobleData.getLevlInfo(saveHandle);
		countLevel = GlobleData.countLevel(levelInfo);
		posInfo = new int[countLevel];
		int count = 0;
		// Compacts levelInfo into posInfo, keeping only unlocked entries so the gallery shows no
		// gaps.
		for (int i = 0; i < levelInfo.length; i++) {
			if (levelInfo[i] > 0) {
				posInfo[count] = i;
				count++;
			}
		}
		nowIds = GlobleData.imgResource[0];

	}

	private void loadViews() {
		/** Gallery */
		setContentView(R.layout.gallery);
		tv = (TextView) findViewById(R.id.tv);
		gallery = (Gallery) this.findViewById(R.id.gallery);
		// 设置适配器
		if (countLevel == 0) {
			// With nothing unlocked no adapter is set, so getView never takes a modulo by a
			// zero-length posInfo.
			tv.setVisibility(View.VISIBLE);
			gallery.setVisibility(View.GONE);
		} else {
			gallery.setVisibility(View.VISIBLE);
			tv.setVisibility(View.GONE);
			gallery.setAdapter(new ImageAdapter(this));
			// Starting at position 1000 lets the user scroll left as well as right; with three
			// unlocked images it shows posInfo[1000 % 3], the second one.
			gallery.setSelection(1000);
		}
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Uses the same modulo mapping as getView, so nowIds matches the image on screen.
				int i = position % posInfo.length;
				nowIds = GlobleData.imgResource[posInfo[i]];
				Log.d("trace", "selected: " + nowIds);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		adLayout = (LinearLayout) findViewById(R.id.AdLinearLayout);
		/** 广告 */
		if (!GlobleData.USE_AD_ONLINE_SWITCH
				|| ParamManager.getAdsStatus(null, this, "2010")) {
			/** 广告模块 */
			adView = AdsManager.showAds(Config.getOffer(), this, adLayout,
					adView);
		}

		/** 积分UI */
		Config.gm.init(Config.getGoldOffer(), this);
	}

	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;

		}

		public int getCount() {

			// A near-infinite count makes the gallery appear endless; getView wraps positions back
			// onto posInfo.
			return Integer.MAX_VALUE;
		}

		public Object getItem(int position) {

			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			int i = position % posInfo.length;
			ImageView imgv = new ImageView(mContext);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 2 decodes at half width and half height, a quarter of the pixels.
			options.inSampleSize = 2;
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					GlobleData.imgResource[posInfo[i]], options);
			imgv.setImageBitmap(bitmap);
			// Height is 1.5 times the screen width, e.g. 320 wide gives 480 tall.
			imgv.setLayoutParams(new Gallery.LayoutParams(Width,
					(int) (1.5f * Width)));
			imgv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			return imgv;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returning false shows no menu, so save and wallpaper are unavailable when no level is
		// unlocked.
		if (countLevel == 0) {
			return false;
		}
		MenuInflater menuInflater = getMenuInflater();
		if (GlobleData.USE_MORE) {
			menuInflater.inflate(R.menu.menu_gallery, menu);
		} else {
			menuInflater.inflate(R.menu.menu_gallery_nomore, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {

		case R.id.menu_save:
			save(nowIds);
			break;
		case R.id.menu_wallpaper:
			showWallpaperDialog();
			break;
		
			
		case R.id.menu_more:
			GlobleData.more(this);
			break;
		default:
			// Unhandled ids return false so the default menu handling can process them.
			retVal = false;
			break;
		}
		return retVal;
	}

	protected void showWallpaperDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(GalleryShow.this);
		ad.setMessage(getBaseContext().getResources().getString(
				R.string.set_wallpaper_check)); // 设置内容
		ad.setCancelable(true); // 点击手机上的Back键是否关闭窗口
		ad.setPositiveButton(
				getBaseContext().getResources().getString(R.string.positive),
				new DialogInterface.OnClickListener() {
					// 点击确定按钮之后，设置当前图片为壁纸
					public void onClick(DialogInterface dialog, int id) {
						// Reads nowIds when the button is pressed, so it uses whatever image is
						// selected at that moment.
						GlobleData.setWallPaper(GalleryShow.this, nowIds);
					}
				});
		ad.setNegativeButton(
				getBaseContext().getResources().getString(R.string.negative),
				new DialogInterface.OnClickListener() {
					// 点击否的按钮，只是关闭窗口
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		ad.show(); // 显示窗口

	}

	private void save(int id) {
		if (!CYManager.checkSDCard()) {
			Toast.makeText(
					this,
					getBaseContext().getResources().getString(
							R.string.save_error_sd), Toast.LENGTH_SHORT).show();
		} else {
			// Re-reads the resource at full resolution, unlike the half-size decode used for
			// display.
			InputStream is = getResources().openRawResource(id);

			Bitmap bitmap = BitmapFactory.decodeStream(is);
			// The current time in milliseconds names the file, e.g.
			// /sdcard/BradarelPuzzle/<millis>.jpg.
			String name = BASE_DIR + System.currentTimeMillis() + ".jpg";
			File dir = new File(BASE_DIR);
			dir.mkdirs();
			File file = new File(name);
			FileOutputStream fOut = null;
			try {
				file.createNewFile();
				fOut = new FileOutputStream(file);
				// 把位图输出到指定的文件中
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.flush();
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(
						this,
						getBaseContext().getResources().getString(
								R.string.save_error_comm), Toast.LENGTH_SHORT)
						.show();
				// Skips the success dialog on failure; the finally block still runs and closes the
				// streams.
				return;
			} finally {
				try {
					if (fOut != null) {
						fOut.close();
					}
					is.close();
				} catch (IOException e) {
				}
			}
			// The message puts "/mnt" before the saved path, giving e.g.
			// /mnt/sdcard/BradarelPuzzle/<millis>.jpg.
			showPathDialog(getBaseContext().getResources().getString(
					R.string.save_ok) + "/mnt" + name);
		}
	}

	/*
	 * 对话框显示保存路径
	 */
	private void showPathDialog(String msg) {
		new AlertDialog.Builder(GalleryShow.this).setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(
						getBaseContext().getResources().getString(
								R.string.btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Only dismisses the dialog; the dialog cannot be closed any other
								// way because it was made non-cancelable.
								dialog.cancel();
							}
						}).show();
	}

	/**
	 * Gold callbacks are left empty; gold changes do not alter this screen.
	 */
	@Override
	public void notifyFailed(String reason) {
	}

	@Override
	public void notifyUpdate(int pt) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Session statistics are paused and resumed together with the activity.
		StatManager.onPause(Config.getStatOffer(), this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatManager.onResume(Config.getStatOffer(), this);
	}
	
    /** 销毁界面清空内存*/
    @Override
    protected void onDestroy() {
    	// Releases the game and ad resources before the activity itself is torn down.
    	WiGame.destroy(this);
    	AdsManager.destoryAds(Config.getOffer(), adView, this);
    	super.onDestroy();
    }
}
