/*
 * Copies a raw resource's bytes into a file, one byte per read and write, and reports whether the
 * copy ran to the end.
 */
package com.lorvivel.command;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceCopier {
    /**
     * Returns true only when the input reached -1 without an exception; after a failure the file
     * may hold a partial copy. openRawResource runs before the try, so a missing resource id
     * throws out of the method instead of returning false. The finally block closes both streams,
     * the output only if it was opened.
     */
    public static boolean copyRawResource(Context context, File copiedFile, int rawResId) {
        FileOutputStream out = null;
        InputStream in = context.getResources().openRawResource(rawResId);
        boolean ret = false;
        try {
            out = new FileOutputStream(copiedFile);
            while (true) {
                int read = in.read();
                if (read == -1) {
                    break;
                }
                out.write(read);
            }
            ret = true;
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e22) {
                e22.printStackTrace();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e22) {
                    e22.printStackTrace();
                }
            }
        }
        return ret;
    }
}
