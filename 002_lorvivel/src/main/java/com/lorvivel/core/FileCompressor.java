/*
 * Gzips one file into another by streaming it through a GZIPOutputStream in 1024-byte chunks,
 * first removing any existing target. IOExceptions are printed and not rethrown, so the caller
 * gets no sign of success or failure.
 */
package com.lorvivel.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class FileCompressor {

    public static void compressFile(File origFile, File newFile) {

        if (newFile != null && newFile.exists()) {
            newFile.delete();
        }
        try {
            newFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] buffer = new byte[1024];

        try {

            GZIPOutputStream gzos =
                    new GZIPOutputStream(new FileOutputStream(newFile));

            FileInputStream in =
                    new FileInputStream(origFile);


            int len;
            // read returns -1 at end of input, which ends the loop; a single failed chunk write is
            // printed and the copy goes on with the next chunk.
            while ((len = in.read(buffer)) > 0) {
                try {
                    gzos.write(buffer, 0, len);
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }

            in.close();

            // finish flushes the remaining compressed data and writes the gzip trailer before the
            // stream is closed.
            gzos.finish();
            gzos.close();

        } catch(IOException e) {
            e.printStackTrace();
        }

    }
}
