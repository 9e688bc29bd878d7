package com.lorvivel.command;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public final class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public LruBitmapCache() {
        // maxSize is in kilobytes: one eighth of the maximum heap. Example: a 256 MB heap is
        // 262,144 KB, giving 32,768 KB.
        this((int) (Runtime.getRuntime().maxMemory() / 1024) / 8);
    }

    private LruBitmapCache(final int maxSize) {
        super(maxSize);
    }

    @Override
    public final Bitmap getBitmap(final String url) {
        return get(url);
    }

    @Override
    public final void putBitmap(final String url, final Bitmap bitmap) {
        put(url, bitmap);
    }

    @Override
    protected final int sizeOf(final String key, final Bitmap value) {
        // Must use the same unit as maxSize. Example: 1000x1000 ARGB_8888 is 4,000,000 bytes /
        // 1024 = 3906 KB.
        return (value.getRowBytes() * value.getHeight()) / 1024;
    }
}
