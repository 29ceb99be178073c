/*
 * Bitmap helpers that scale to a size or cut a centred square.
 */
package com.zenleria.bogo828.utils;

import android.graphics.Bitmap;

public class MyBitmapUtils {

	/** 缩放到指定宽高 */
	public static Bitmap getBitmapThumbnail(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/** 从中间裁出正方形 */
	public static Bitmap ImageCrop(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// The shorter side sets the square; e.g. 400x300 gives a 300x300 crop starting at x=50,
		// y=0.
		int side = w > h ? h : w;
		return Bitmap.createBitmap(bitmap, (w - side) / 2, (h - side) / 2, side, side);
	}
}
