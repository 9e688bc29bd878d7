package com.lorvivel.command;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * ImageView that loads http(s) URLs through the shared ImageLoader, and local paths or content
 * URIs through an AsyncTask.
 */
public class UrlImageView extends ImageView {

    private ImageLoader.ImageContainer imageContainer;
    private ImageLoader imageLoader;
    private String url;
    private ImageRequestManager requestManager;
    private BitmapLoadTask bitmapTask;

    public UrlImageView(final Context context) {
        this(context, null);
        // Repeats the chained constructor's call. getInstance returns the existing instance, so
        // the repeat only reassigns the field.
        initRequestManager();
    }

    public void initRequestManager() {
        // Skipped in the layout editor so the preview does not create a Volley queue.
        if (isInEditMode()) {
            return;
        }

        requestManager = ImageRequestManager.getInstance(getContext());
    }

    public UrlImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
        initRequestManager();
    }

    public UrlImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initRequestManager();
    }

    public void setImageUrl(final String url) {
        final ImageLoader imageLoader = requestManager.getImageLoader();
        // Setting a URL re-enables loading after cancelAndDisable.
        loadDisabled = false;
        this.url = url;
        this.imageLoader = imageLoader;
        loadImage(false);
    }

    @Override
    public void setImageResource(final int resId) {
        // A resource image takes precedence over any URL. Loads are disabled so a later layout
        // pass cannot overwrite it.
        cancelAndDisable();
        super.setImageResource(resId);
    }

    public final void cancelAndDisable() {
        cancelPendingLoads();
        loadDisabled = true;
    }

    protected boolean loadDisabled = false;

    private void loadImage(final boolean isInLayoutPass) {

        if (loadDisabled) {
            return;
        }

        final int width = getWidth();
        final int height = getHeight();

        boolean isFullWidth = false;
        boolean isFullHeight = false;

        if (getLayoutParams() != null) {
            isFullWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
            isFullHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // The size is unknown before the first layout, so loading waits unless both sides are
        // wrap_content. onLayout calls loadImage again.
        if (width == 0 && height == 0 && !(isFullWidth && isFullHeight)) {
            return;
        }

        if (TextUtils.isEmpty(url)) {
            // If the URL is empty, cancel the old request and clear the image

            if (imageContainer != null) {
                imageContainer.cancelRequest();
                imageContainer = null;
            }

            if (bitmapTask != null) {
                bitmapTask.cancel(true);
            }

            setImageBitmap(null);
            return;
        }

        if (isUrl(url)) {
            if (imageContainer != null && imageContainer.getRequestUrl() != null) {
                // The same URL is already pending or shown, so it is kept.
                if (imageContainer.getRequestUrl().equals(url)) {
                    // If we were already loading this URL, bail and let that one go
                    return;
                }
                // Otherwise, cancel the old request and continue
                imageContainer.cancelRequest();
                if (bitmapTask != null) {
                    bitmapTask.cancel(true);
                }

                setImageBitmap(null);
            }
            if (bitmapTask != null) {
                bitmapTask.cancel(true);
            }
        } else {
            // Local paths compare case-insensitively. bitmapTask.url is set only in
            // doInBackground, so an unstarted task never matches.
            if (bitmapTask != null && !bitmapTask.isCancelled() && bitmapTask.url != null && bitmapTask.url.equalsIgnoreCase(url)) {
                return;
            } else {
                if (imageContainer != null) {
                    imageContainer.cancelRequest();
                }

                if (bitmapTask != null) {
                    bitmapTask.cancel(true);
                }
                setImageBitmap(null);
            }
        }
        // Start loading the new image
        if (isUrl(url)) {
            final ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                }

                @Override
                public void onResponse(final ImageLoader.ImageContainer response, final boolean isImmediate) {
                    // Immediate responses during a layout pass are posted to run later
                    if (isImmediate && isInLayoutPass) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                onResponse(response, false);
                            }
                        });
                        return;
                    }

                    // A null bitmap here means no cached image yet; the current image stays until
                    // the network result arrives.
                    if (response.getBitmap() != null) {
                        setImageBitmap(response.getBitmap());
                    }
                }
            };

            // A side of 0 tells ImageLoader not to limit that dimension, which suits wrap_content.
            imageContainer = imageLoader.get(url, listener, !isFullWidth ? width : 0, !isFullHeight ? height : 0);
        } else {
            bitmapTask = new BitmapLoadTask();
            bitmapTask.execute(url);
        }
    }

    private static boolean isUrl(final String url) {
        // Only these prefixes go to the network; anything else is treated as a file path or
        // content URI.
        return (url.startsWith("http://") || url.startsWith("https://"));
    }

    final class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        String url;

        @Override
        protected final void onPostExecute(final Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A cancelled task does not set its bitmap, so a superseded load cannot replace a
            // newer image.
            if (!isCancelled()) {
                setImageBitmap(bitmap);
            }
        }

        @Override
        protected final Bitmap doInBackground(final String... params) {
            // Renames the pool thread to the task class name.
            Thread.currentThread().setName(getClass().getSimpleName());
            url = params[0];
            if (url.contains("content://")) {
                return BitmapDecoder2.decodeFromUri(getContext(), Uri.parse(url), getWidth(), getHeight());
            }
            return BitmapDecoder2.decodeFile(url, getWidth(), getHeight());
        }
    }


    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        loadImage(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels before detaching so no callback updates a detached view; the shown bitmap is
        // also cleared.
        cancelPendingLoads();
        super.onDetachedFromWindow();
    }

    private void cancelPendingLoads() {
        if (imageContainer != null) {
            imageContainer.cancelRequest();
            setImageBitmap(null);
            imageContainer = null;
        }

        if (bitmapTask != null) {
            bitmapTask.cancel(true);
        }
    }

    @SuppressWarnings("NullableProblems")
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws after a drawable state change.
        invalidate();
    }
}
