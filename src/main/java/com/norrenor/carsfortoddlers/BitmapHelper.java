/*
 * Decodes bitmap resources near their display size. getBitmapSize reads only the header, and
 * decodeScaledBitmap uses that size to pick a sample size, decodes the reduced image, then scales
 * it to the exact size asked for.
 */
package com.norrenor.carsfortoddlers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Reads bitmap resources at the size they are shown, so that a large picture is never decoded whole.
 */
public class BitmapHelper {

	/**
	 * @return {width, height} of the resource's bitmap, read without decoding its pixels
	 */
	public static int[] getBitmapSize(Resources resources, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resId, options);
		return new int[] { options.outWidth, options.outHeight };
	}

	/**
	 * Decodes the resource with the largest power-of-two sample size that keeps it at least width
	 * by height, then scales it to exactly width by height.
	 */
	public static Bitmap decodeScaledBitmap(Resources resources, int resId, int width, int height) {
		int[] size = getBitmapSize(resources, resId);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// For a 1600 by 1200 picture shown at 400 by 300: a sample of 2 gives 800 by 600 and
		// passes, 4 gives 400 by 300 and passes, 8 gives 200 wide and fails, so the picture is
		// decoded at 400 by 300.
		while (size[0] / (options.inSampleSize * 2) >= width && size[1] / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}

		Bitmap sampled = BitmapFactory.decodeResource(resources, resId, options);
		Bitmap scaled = Bitmap.createScaledBitmap(sampled, width, height, true);
		// createScaledBitmap can return its source when the size already matches, so the sampled
		// bitmap is recycled only when it is a different object.
		if (scaled != sampled) {
			sampled.recycle();
		}
		return scaled;
	}
}
