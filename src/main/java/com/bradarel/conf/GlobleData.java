package com.bradarel.conf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.widget.Toast;

import com.bradarel.games.puzzle.R;

import java.io.IOException;

/**
 * Data shared by the game's screens: the pictures, the switches, and the saved game.
 */
public class GlobleData {
	/** The level pictures, in level order */
	public static int[] imgResource = {
		R.drawable.p01,
		R.drawable.p02,
		R.drawable.p03,
		R.drawable.p04,
		R.drawable.p05,
		R.drawable.p06,
		R.drawable.p07,
		R.drawable.p08,
		R.drawable.p09,
		R.drawable.p10,
		R.drawable.p11,
		R.drawable.p12,
		R.drawable.p13,
		R.drawable.p14,
		R.drawable.p15,
		R.drawable.p16,
		R.drawable.p17,
		R.drawable.p18,
		R.drawable.p19,
		R.drawable.p20,
		R.drawable.p21,
		R.drawable.p22,
		R.drawable.p23,
		R.drawable.p24,
		R.drawable.p25,
		R.drawable.p26,
		R.drawable.p27,
		R.drawable.p28,
		R.drawable.p29,
		R.drawable.p30,
		R.drawable.p31,
		R.drawable.p32,
		R.drawable.p33,
		R.drawable.p34,
		R.drawable.p35,
		R.drawable.p36,
		R.drawable.p37,
		R.drawable.p38,
		R.drawable.p39,
		R.drawable.p40,
		R.drawable.p41,
		R.drawable.p42,
		R.drawable.p43,
		R.drawable.p44,
		R.drawable.p45,
		R.drawable.p46,
		R.drawable.p47,
		R.drawable.p48,
	};
	/** Whether "more games" (the offer wall) is offered */
	public static boolean USE_MORE = true;
	/** Whether USE_MORE follows the online switch */
	public static boolean USE_GOLD_ONLINE_SWITCH = true;
	/** Whether ads follow the online switch */
	public static boolean USE_AD_ONLINE_SWITCH = true;
	/** Sounds play while this is zero or above; the mute menu flips its sign */
	public static int isMute = 1;

	/** Height of the paint's text, from its ascent to its descent */
	public static float getTextHeight(Paint paint) {
		// Ascent is negative, above the baseline: ascent -28 and descent 7 give 35.
		Paint.FontMetrics fm = paint.getFontMetrics();
		return fm.descent - fm.ascent;
	}

	/** The level played last */
	public static int getLastPlay(SharedPreferences save) {
		// 0 when nothing has been saved yet.
		return save.getInt("last_play", 0);
	}

	public static void setLastPlay(SharedPreferences save, int level) {
		// commit writes before returning, on the calling thread.
		save.edit().putInt("last_play", level).commit();
	}

	/** Each picture's lock: 0 locked, above 0 unlocked */
	public static int[] getLevlInfo(SharedPreferences save) {
		// One entry per picture under the keys level_0, level_1 and so on. A level never saved
		// reads 0, which is locked.
		int[] info = new int[imgResource.length];
		for (int i = 0; i < info.length; i++) {
			info[i] = save.getInt("level_" + i, 0);
		}
		return info;
	}

	/**
	 * Same keys as getLevlInfo, so info[i] belongs to imgResource[i]. All entries go out in a
	 * single commit.
	 */
	public static void setLevelInfo(SharedPreferences save, int[] info) {
		SharedPreferences.Editor editor = save.edit();
		for (int i = 0; i < info.length; i++) {
			editor.putInt("level_" + i, info[i]);
		}
		editor.commit();
	}

	/** Number of unlocked levels */
	public static int countLevel(int[] info) {
		// Any positive value counts, so {0, 1, 3, 0} gives 2.
		int count = 0;
		for (int i : info) {
			if (i > 0) {
				count++;
			}
		}
		return count;
	}

	/** Open the offer wall */
	public static void more(Activity activity) {
		Config.gm.showOffer(Config.getGoldOffer(), activity);
	}

	/** Make the picture the wallpaper */
	public static void setWallPaper(Context context, int resId) {
		// On an IOException no toast shows and the trace is only printed.
		try {
			WallpaperManager.getInstance(context).setResource(resId);
			Toast.makeText(context, context.getString(R.string.set_wallpaper_success), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
