package com.lorvivel.command;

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
 * Decodes images at reduced resolution, close to a requested size.
 */
public final class BitmapDecoder2 {

    /**
     * Uses the smaller of the two rounded ratios, so neither side falls far below the request.
     * Example: a 4000x3000 image with 1000x1000 requested gives ratios 4 and 3, so the result is
     * 3. BitmapFactory rounds that down to a power of two, here 2. A requested size of 0 divides
     * to Infinity and rounds to Integer.MAX_VALUE, so the other ratio wins. An image no larger
     * than the request returns 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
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

    public static Bitmap decodeFromUri(final Context context, final Uri uri, final int reqWidth, final int reqHeight) {
        InputStream is = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass only fills outWidth/outHeight and allocates no pixels.
            options.inJustDecodeBounds = true;
            is = context.getContentResolver().openInputStream(uri);

            BitmapFactory.decodeStream(is, null, options);

            final int sampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // The first pass consumed the stream, so the real decode reopens the URI.
            is.close();

            final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            is = context.getContentResolver().openInputStream(uri);
            final Bitmap bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
            is.close();
            return bitmap;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    public static Bitmap decodeFile(final String pathName, final int reqWidth, final int reqHeight) {

        Bitmap bitmap = null;
        try {
            File imgFile = new File(pathName);
            ExifInterface exif = new ExifInterface(imgFile.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotate = 0;

            // Only the three pure rotation tags are applied. Mirrored and other orientations are
            // decoded unrotated.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                default:
                    break;
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);

            BitmapFactory.Options displayOptions = new BitmapFactory.Options();
            displayOptions.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(imgFile);
            BitmapFactory.decodeStream(fis, null, displayOptions);
            fis.close();

            final int sampleSize = calculateInSampleSize(displayOptions, reqWidth, reqHeight);

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;

            // The bounds pass consumed the first stream, so the file is opened again.
            fis = new FileInputStream(imgFile);

            Bitmap orignalBmp = BitmapFactory.decodeStream(fis, null, decodeOptions);
            fis.close();
            // Applies the EXIF rotation; for rotate 0 the matrix is the identity. Any exception,
            // including a null decode result, returns null.
            bitmap = Bitmap.createBitmap(orignalBmp, 0, 0, orignalBmp.getWidth(), orignalBmp.getHeight(), matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
