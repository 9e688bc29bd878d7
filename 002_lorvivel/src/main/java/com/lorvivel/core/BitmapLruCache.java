package com.lorvivel.core;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * LRU bitmap cache for Volley's ImageLoader, with capacity and entry sizes both counted in
 * kilobytes.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    /**
     * One eighth of the maximum heap, in kilobytes. Example: a 256 MB heap is 262144 KB, giving
     * 32768 KB.
     */
    public static int defaultCacheSize() {
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        return maxMemory / 8;
    }

    public BitmapLruCache() {
        this(defaultCacheSize());
    }

    public BitmapLruCache(int sizeInKiloBytes) {
        super(sizeInKiloBytes);
    }

    // Entry size in kilobytes, matching the unit of the cache capacity
    protected int sizeOfBitmap(String key, Bitmap value) {
        // Integer division rounds down, so a bitmap under 1 KB counts as 0 against the capacity.
        return value.getRowBytes() * value.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return sizeOfBitmap(key, value);
    }
}
