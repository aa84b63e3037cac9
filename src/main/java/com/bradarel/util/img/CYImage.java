/*
 * Makes a grey copy of a bitmap by drawing it through a zero-saturation colour filter onto a new
 * ARGB_8888 bitmap of the same size; the source bitmap itself is not drawn on.
 */
package com.bradarel.util.img;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/** Picture helpers. */
public class CYImage {
	/** A grey copy of the picture */
	public static Bitmap toGrayscale(Bitmap source) {
		Bitmap gray = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		new Canvas(gray).drawBitmap(source, 0, 0, paint);
		return gray;
	}
}
