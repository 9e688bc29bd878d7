package com.lorvivel.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images downscaled toward a requested size, so a large source is never loaded at full
 * resolution.
 */
public class ImageDecoder {

    /**
     * Returns the subsampling factor for bounds already read into options. It stays 1 when the
     * source fits on both axes; otherwise it is the smaller of the two rounded ratios. Example:
     * 4000x3000 into 1000x1000 gives a width ratio of 4 and a height ratio of 3, so 3.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Makes two passes over the same URI: the first reads only the bounds, and the second decodes
     * with the computed sample size. The stream is reopened because the first pass consumed it.
     * Returns null on an I/O failure or when memory runs out.
     */
    public static Bitmap decodeFromUri(Context c, Uri uri, int reqWidth, int reqHeight) {
        Bitmap result = null;
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = c.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            int sampleSize = calculateSampleSize(options, reqWidth, reqHeight);
            in.close();
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = sampleSize;
            in = c.getContentResolver().openInputStream(uri);
            Bitmap roughBitmap = BitmapFactory.decodeStream(in, null, options2);
            in.close();
            result = roughBitmap;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Works like decodeFromUri for a file path, and also rotates the result by the EXIF
     * orientation tag. Any exception yields null.
     */
    public static Bitmap decodeFromFile(String path, int width, int height) {
        Bitmap result = null;
        try {
            File f = new File(path);
            BitmapFactory.Options options;

            ExifInterface exif = new ExifInterface(f.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            // Only the three pure rotations are mapped; any other orientation value, including a
            // missing tag (default 1), leaves rotate at 0.
            int rotate = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotate = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotate = 180;
            }else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotate = 270;
            }
            Bitmap roughBitmap;

            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream boundsIn = new FileInputStream(f);
            try {
                BitmapFactory.decodeStream(boundsIn, null, options);
            } finally {
                boundsIn.close();
            }

            int sampleSize = calculateSampleSize(options, width, height);
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            FileInputStream decodeIn = new FileInputStream(f);
            try {
                roughBitmap = BitmapFactory.decodeStream(decodeIn, null, options);
            } finally {
                decodeIn.close();
            }

            Matrix m = new Matrix();
            m.postRotate(rotate);
            // A rotation of 90 or 270 swaps the width and height of the returned bitmap.
            result = Bitmap.createBitmap(roughBitmap, 0, 0, roughBitmap.getWidth(), roughBitmap.getHeight(), m, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
