package com.bradarel.util.device;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;

/** Facts about the device. */
public class CYManager {
	/** A screen size in pixels */
	public static class ScreenSize {
		public int nWidth, nHeight;
	}

	public static ScreenSize getScreenSize(Context context) {
		// Read fresh each call, so after a rotation width and height swap.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		ScreenSize size = new ScreenSize();
		size.nWidth = dm.widthPixels;
		size.nHeight = dm.heightPixels;
		return size;
	}

	/** Whether the SD card is there and writable */
	public static boolean checkSDCard() {
		// A read-only mount reports MEDIA_MOUNTED_READ_ONLY and gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
