package com.lorvivel.core;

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
 * ImageView that loads http and https URLs through Volley, and any other string (file paths,
 * content URIs) through a background decode task.
 */
public class NetworkImageView extends ImageView {

    private RequestManager requestManager;

    public NetworkImageView(Context context) {
        this(context, null);
        initRequestManager();
    }

    protected void initRequestManager() {
        // Skipped in the layout editor preview, so requestManager stays null there.
        if (isInEditMode())
            return;
        requestManager = RequestManager.getInstance(getContext());
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initRequestManager();
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initRequestManager();
    }

    private String url;
    private ImageLoader.ImageContainer imageContainer;
    private ImageLoader imageLoader;

    /**
     * Clears the resource flag so refreshImage proceeds, then loads with the given loader.
     */
    public void loadImage(final String url, ImageLoader imageLoader) {
        imageResourceSet = false;
        this.url = url;
        this.imageLoader = imageLoader;
        refreshImage(false);
    }

    public void setImageUrl(String url) {
        loadImage(url, requestManager.getImageLoader());
    }

    /**
     * Set once a drawable resource is shown; refreshImage does nothing until loadImage is called
     * again.
     */
    protected boolean imageResourceSet = false;

    @Override
    public void setImageResource(int id) {
        resetForImageResource();
        super.setImageResource(id);
    }

    protected void resetForImageResource() {
        cancelLoading();
        imageResourceSet = true;
    }

    /**
     * Pending background decode for non-HTTP sources; null until the first such load.
     */
    private ImageFetchTask fetchTask;

    // Decodes local files and content URIs off the main thread
    private class ImageFetchTask extends AsyncTask<String, Void, Bitmap> {

        private String url;

        @Override
        protected Bitmap doInBackground(String... strings) {
            return decodeImage(strings);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

        protected Bitmap decodeImage(String... strings) {
            Thread.currentThread().setName(this.getClass().getSimpleName());

            // The url is recorded only once the background step starts. Until then getUrl returns
            // null, so a repeated refresh cancels the task and starts another.
            url = strings[0];
            if(url.contains("content://"))
                return ImageDecoder.decodeFromUri(getContext(), Uri.parse(url), getWidth(), getHeight());
            else
                return ImageDecoder.decodeFromFile(url, getWidth(), getHeight());
        }

        protected void showBitmap(Bitmap bitmap){
            super.onPostExecute(bitmap);
            // A cancelled task leaves the view untouched.
            if(isCancelled())
                return;
            setImageBitmap(bitmap);
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Called from loadImage and after every layout. isInLayoutPass is true only from onLayout.
     */
    void refreshImage(final boolean isInLayoutPass) {
        if (imageResourceSet)
            return;

        final int width = getWidth();
        final int height = getHeight();

        boolean isFullyWrapContent = false;
        boolean wrapWidth = false, wrapHeight = false;
        if(getLayoutParams() != null) {
            wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
            wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
            isFullyWrapContent = wrapWidth && wrapHeight;
        }

        // An unmeasured view waits for layout. The exception is when both axes are wrap_content,
        // because then a zero size is expected and loading proceeds.
        boolean isFullyWrapContentLayoutParams = width == 0 && height == 0 && isFullyWrapContent;
        if (width == 0 && height == 0 && !isFullyWrapContentLayoutParams)
            return;

        // A null or empty URL cancels any pending work and clears the image.
        if (TextUtils.isEmpty(url)) {
            if (imageContainer != null) {
                imageContainer.cancelRequest();
                imageContainer = null;
            }
            if(fetchTask != null)
                fetchTask.cancel(true);
            setImageBitmap(null);
            return;
        }

        if(isHttpUrl(url)) {
            // If the same HTTP URL is already requested, nothing more is done. A different one
            // cancels the old request and clears the image before the new load.
            if (imageContainer != null && imageContainer.getRequestUrl() != null) {
                if (imageContainer.getRequestUrl().equals(url)) {
                    return;
                } else {
                    imageContainer.cancelRequest();
                    if(fetchTask != null)
                        fetchTask.cancel(true);
                    setImageBitmap(null);
                }
            }
            if(fetchTask != null)
                fetchTask.cancel(true);
        }
        else{
            // Local sources are compared case-insensitively against the running task's URL.
            if(fetchTask != null && !fetchTask.isCancelled() && fetchTask.getUrl() != null && fetchTask.getUrl().equalsIgnoreCase(url))
                return;

            if (imageContainer != null)
                imageContainer.cancelRequest();
            if(fetchTask != null)
                fetchTask.cancel(true);
            setImageBitmap(null);
        }

        if(isHttpUrl(url)) {
            // A wrap_content axis passes 0, which ImageLoader takes as no limit on that side.
            int maxWidth = wrapWidth ? 0 : width;
            int maxHeight = wrapHeight ? 0 : height;

            imageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }

                @Override
                public void onResponse(final ImageLoader.ImageContainer container, boolean isImmediate) {
                    // Avoid setting the bitmap during a layout pass; defer it to the next frame
                    if (isImmediate && isInLayoutPass) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                onResponse(container, false);
                            }
                        });
                        return;
                    }

                    // Volley first reports a null bitmap while the request is still loading; the
                    // current image is kept until a real one arrives.
                    if (container.getBitmap() != null) {
                        setImageBitmap(container.getBitmap());
                    }
                }
            }, maxWidth, maxHeight);
        }
        else{
            fetchTask = new ImageFetchTask();
            fetchTask.execute(url);
        }
    }

    private boolean isHttpUrl(String str) {
        return str.startsWith("http://") || str.startsWith("https://");
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout supplies the size that refreshImage waits for before starting a load.
        refreshImage(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops late results from setting bitmaps on a detached view.
        cancelLoading();
        super.onDetachedFromWindow();
    }

    /**
     * The image is cleared only when a Volley request was live. A local decode task is cancelled,
     * but its bitmap stays.
     */
    protected void cancelLoading() {
        if (imageContainer != null) {
            imageContainer.cancelRequest();
            setImageBitmap(null);
            imageContainer = null;
        }
        if(fetchTask != null)
            fetchTask.cancel(true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }
}
