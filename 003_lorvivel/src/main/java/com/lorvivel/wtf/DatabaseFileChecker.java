package com.lorvivel.wtf;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Tells whether a file is an SQLite database: it begins with the 16-byte header "SQLite format 3\0".
 */
public class DatabaseFileChecker {

    public static boolean isValid(String path) throws IOException {
        byte[] expected = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
        byte[] header = new byte[expected.length];
        try (FileInputStream in = new FileInputStream(path)) {
            return in.read(header) == header.length && Arrays.equals(header, expected);
        }
    }
}
