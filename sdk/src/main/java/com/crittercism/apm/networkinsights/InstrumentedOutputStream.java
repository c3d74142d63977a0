/*
 * Wraps a connection's request-body stream and reports every write call as its own network log
 * entry. Each entry carries the bytes passed in, the time that write took, and any IOException it
 * raised. flush and close forward without logging.
 */
package com.crittercism.apm.networkinsights;

import androidx.annotation.VisibleForTesting;

import com.crittercism.app.Crittercism;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class InstrumentedOutputStream extends OutputStream {

    @VisibleForTesting
    public OutputStream outputStream;
    /**
     * Read only to supply the request method and URL for each log entry.
     */
    public HttpURLConnection connection;

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    public InstrumentedOutputStream(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        // Obtained once at construction, and any IOException from the wrapped connection
        // propagates out of the constructor.
        this.outputStream = connection.getOutputStream();
    }

    /**
     * The failure is held so that the write is logged first, with the error attached, and then
     * rethrown. The request size for this overload is 1.
     */
    @Override
    public void write(int singleByte) {
        try {
            long start = System.currentTimeMillis();
            IOException writeException = null;
            try {
                this.outputStream.write(singleByte);
            } catch (IOException ioException) {
                writeException = ioException;
            }
            long end = System.currentTimeMillis();
            long duration = end - start;
            // Logged with status 0: reading the response code here would send the request before
            // the rest of the body is written.
            Crittercism.logNetworkRequest(connection.getRequestMethod(), connection.getURL(), duration, 0, 1, 0, writeException);
            if(writeException != null) {
                throw writeException;
            }
        } catch (IOException ioException) {
            throw sneakyThrow(ioException);
        }
    }

    /**
     * Logs bytes.length as the request size whether or not the write succeeded, for example 4096
     * for a 4096-byte array.
     */
    @Override
    public void write(byte[] bytes) {
        try {
            long start = System.currentTimeMillis();
            IOException writeException = null;
            try {
                this.outputStream.write(bytes);
            } catch (IOException ioException) {
                writeException = ioException;
            }
            long end = System.currentTimeMillis();
            long duration = end - start;
            Crittercism.logNetworkRequest(connection.getRequestMethod(), connection.getURL(), duration, 0, bytes.length, 0, writeException);
            if(writeException != null) {
                throw writeException;
            }
        } catch (IOException ioException) {
            throw sneakyThrow(ioException);
        }
    }

    /**
     * Logs length rather than the array size, so write(buf, 100, 50) reports 50. A body sent in
     * three such writes produces three separate entries.
     */
    @Override
    public void write(byte[] bytes, int start, int length) {
        try {
            long startTime = System.currentTimeMillis();
            IOException writeException = null;
            try {
                this.outputStream.write(bytes, start, length);
            } catch (IOException ioException) {
                writeException = ioException;
            }
            long end = System.currentTimeMillis();
            long duration = end - startTime;
            Crittercism.logNetworkRequest(connection.getRequestMethod(), connection.getURL(), duration, 0, length, 0, writeException);
            if(writeException != null) {
                throw writeException;
            }
        } catch (IOException ioException) {
            throw sneakyThrow(ioException);
        }
    }

    /**
     * Neither flush nor close creates a log entry.
     */
    @Override
    public void flush() throws IOException {
        this.outputStream.flush();
    }

    @Override
    public void close() throws IOException {
        this.outputStream.close();
    }

    // Rethrows a checked exception from a method that does not declare it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast lets the original IOException escape from write methods that do not
        // declare it.
        throw (T) thrown;
    }
}
