package com.crittercism.internal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public final class FileUtils {
    /**
     * Only paths containing "com.crittercism" are touched; anything else is silently skipped.
     * Children go first so the directory is empty when deleted, and failures are logged, not
     * thrown.
     */
    public static void deleteRecursively(File file) {
        if (!file.getAbsolutePath().contains("com.crittercism")) {
            return;
        }

        if (!file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }

        if (!file.delete()) {
            Logger.error(StringBuilderFactory.newBuilder("Failed to delete file: ").append(file.getAbsolutePath()).toString());
        }
    }

    public static String readFileText(File file) throws FileNotFoundException {
        try (Scanner scanner = new Scanner(file)) {
            // The "\A" delimiter matches only at input start, so next() returns the whole file.
            // An empty file has no token and reads as "".
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    /**
     * Reads to end of stream; the caller still owns and closes the stream.
     * A null stream (an error answer without a body, see HttpURLConnection.getErrorStream) reads
     * as empty.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while (-1 != (n = in.read(buffer))) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
