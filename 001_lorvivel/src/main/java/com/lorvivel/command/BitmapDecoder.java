/*
 * Decodes a raw resource into a bitmap scaled down toward a requested size. A bounds-only pass
 * reads the source dimensions, and a sample size is chosen from them. The rewound stream is then
 * decoded at that size and the result copied with createBitmap. Returns null when memory runs out.
 */
package com.lorvivel.command;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapDecoder {
	public static Bitmap decodeSampledBitmap(Context context, int resId,
											 int reqWidth, int reqHeight) {

		Bitmap b = null;
		int r = 0;

		try {
			// Get the original size
			InputStream is = null;

			is = context.getResources().openRawResource(resId);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the dimensions are filled in on this pass; no pixel memory is allocated.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);

			int height = options.outHeight;
			int width = options.outWidth;

			int inSampleSize = 1;
			if ((height > reqHeight) || (width > reqWidth)) {
				final int heightRatio = Math.round((float) height
						/ (float) reqHeight);
				final int widthRatio = Math.round((float) width
						/ (float) reqWidth);
				// The smaller rounded ratio is used, so neither side drops far below its request;
				// e.g. 1000x800 toward 200x300 gives width ratio 5, height ratio 3, sample size 3.
				inSampleSize = heightRatio < widthRatio ? heightRatio
						: widthRatio;
			}

			// The bounds pass consumed the stream, so it is rewound before the real decode.
			is.reset();

			options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;

			b = BitmapFactory.decodeStream(is, null, options);
			b = Bitmap.createBitmap(b, 0, r, b.getWidth(), b.getHeight());
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			b = null;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return b;
	}
}
