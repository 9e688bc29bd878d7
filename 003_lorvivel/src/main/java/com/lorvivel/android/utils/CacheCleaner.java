package com.lorvivel.android.utils;

import android.content.Context;

import java.io.File;

/**
 * Deletes what the SDK left in the app's cache directory (the directory itself stays).
 */
public class CacheCleaner {

    public void clear(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
    }

    private void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
