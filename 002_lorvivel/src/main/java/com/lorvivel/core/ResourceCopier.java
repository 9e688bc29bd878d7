/*
 * Copies a raw resource into a file one byte at a time, overwriting the file. It returns true on
 * success and false on any exception, and both streams are closed in the finally block.
 */
package com.lorvivel.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceCopier {

    public static boolean copyRawResource(Context context, File fileToCopy, int resourceId,String resourceName){
        InputStream ins = context.getResources().openRawResource(resourceId);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileToCopy);
            // read returns the next byte as 0 to 255, or -1 at the end of the resource.
            int data = ins.read();
            while (data != -1) {
                fos.write(data);
                data = ins.read();
            }
            fos.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            try { ins.close(); } catch (IOException ignored) { }
            if (fos != null) {
                try { fos.close(); } catch (IOException ignored) { }
            }
        }
    }
}
