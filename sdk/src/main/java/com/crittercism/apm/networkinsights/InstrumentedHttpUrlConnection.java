/*
 * Wraps an HttpURLConnection so that response bodies the caller reads are timed, measured and
 * reported through Crittercism.logNetworkRequest. Almost every other member passes straight
 * through to the wrapped connection held in the connection field. The caller drives this object as
 * if it were the real connection. getInputStream drains the real response into memory, logs one
 * entry, and returns an in-memory copy. getOutputStream wraps the request body in
 * InstrumentedOutputStream, which logs each write on its own.
 */
package com.crittercism.apm.networkinsights;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.crittercism.app.Crittercism;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

public class InstrumentedHttpUrlConnection extends HttpURLConnection {

    /**
     * Every overriding call goes to this object, so configuration lives only on the wrapped
     * connection. The fields inherited through super(url) are not read by any override shown.
     */
    public HttpURLConnection connection;

    /**
     * Opens a fresh connection for the URL. The cast throws ClassCastException if the URL's
     * handler returns a non-HTTP connection, for example for a file URL.
     */
    public InstrumentedHttpUrlConnection(URL url) throws IOException {
        super(url);
        this.connection = (HttpURLConnection) url.openConnection();
    }

    public InstrumentedHttpUrlConnection(URL url, Proxy proxy)  throws IOException {
        super(url);
        this.connection = (HttpURLConnection)url.openConnection(proxy);
    }

    /**
     * Wraps an existing connection. Its URL is read only to satisfy the superclass constructor, so
     * a null argument fails with NullPointerException right there.
     */
    public InstrumentedHttpUrlConnection(HttpURLConnection httpURLConnection) {
        super(httpURLConnection.getURL());
        this.connection = httpURLConnection;
    }

    @Override
    public void disconnect() {
        this.connection.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return this.connection.usingProxy();
    }

    @Override
    public void connect() throws IOException {
         this.connection.connect();
    }

    @Override
    public Object getContent() throws IOException {
        return this.connection.getContent();
    }

    @Override
    public Object getContent(Class[] classes) throws IOException {
        return this.connection.getContent(classes);
    }

    @Override
    public Permission getPermission() throws IOException {
        return this.connection.getPermission();
    }

    @Override
    public InputStream getInputStream() {
        // Method and URL are captured first so that both the success entry and the failure entry
        // carry them.
        String method = connection.getRequestMethod();
        URL url = this.connection.getURL();

        // requestSize stays 0 in this method because bytes sent are reported separately, by each
        // InstrumentedOutputStream write.
        long duration = 0;
        long requestSize = 0;
        long responseSize = 0;

        int responseCode;
        try {
            // If reading the status throws, the exception is rethrown unchanged and no log entry
            // is made.
            responseCode = this.connection.getResponseCode();
        } catch (IOException ioException) {
            throw sneakyThrow(ioException);
        }
        try {
            // In order to intercept actual inputStream bytes, we'll read its bytes into an in-memory
            // buffer and return a ByteArrayInputStream which the caller will read from.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The wrapped connection can throw here, for instance on an error status. The catch
            // then logs duration 0 and size 0, since both are assigned only after the loop.
            InputStream realInputStream = connection.getInputStream();
            byte[] data = new byte[1024];
            int count;
            // The clock starts after the stream is obtained, so duration covers reading the body
            // and not connecting or waiting for the status.
            long start = System.currentTimeMillis();
            // read returns -1 at end of stream. A 2500-byte body might arrive as 1024, 1024 and
            // 452 bytes, which sums to a responseSize of 2500.
            while ((count = realInputStream.read(data)) > -1) {
                byteArrayOutputStream.write(data,0,count);
            }
            long end = System.currentTimeMillis();
            duration = end - start;
            byteArrayOutputStream.flush();

            // The whole body sits in memory before the caller sees a byte, so a large response
            // costs that much heap and cannot be streamed incrementally.
            byte[] readBytes = byteArrayOutputStream.toByteArray();
            responseSize = readBytes.length;
            // Every call to this method produces its own log entry.
            Crittercism.logNetworkRequest(method, url, duration, responseSize, requestSize, responseCode, null);
            return new ByteArrayInputStream(readBytes);
        } catch (IOException ioException) {
            // A failure partway through the read also logs 0 for duration and size, because those
            // locals are set only once the loop finishes.
            Crittercism.logNetworkRequest(method, url, duration ,responseSize, requestSize, responseCode, ioException);
            throw sneakyThrow(ioException);
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Each call builds a new InstrumentedOutputStream, whose constructor fetches the wrapped
        // connection's output stream.
        return new InstrumentedOutputStream(this.connection);
    }

    @Override
    public int hashCode() {
        return this.connection.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Returns true for this wrapper itself, or whenever the wrapped connection equals obj,
        // which includes obj being that wrapped connection.
        return this == obj || this.connection.equals(obj);
    }

    @Override
    public String toString() {
        return this.connection.toString();
    }

    @Override
    public void setDoInput(boolean doinput) {
        this.connection.setDoInput(doinput);
    }

    @Override
    public boolean getDoInput() {
        return this.connection.getDoInput();
    }

    @Override
    public void setDoOutput(boolean dooutput) {
        this.connection.setDoOutput(dooutput);
    }

    @Override
    public boolean getDoOutput() {
        return this.connection.getDoOutput();
    }

    @Override
    public void setAllowUserInteraction(boolean allowuserinteraction) {
        this.connection.setAllowUserInteraction(allowuserinteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return this.connection.getAllowUserInteraction();
    }

    @Override
    public void setUseCaches(boolean usecaches) {
        this.connection.setUseCaches(usecaches);
    }

    @Override
    public boolean getUseCaches() {
        return this.connection.getUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifmodifiedsince) {
        this.connection.setIfModifiedSince(ifmodifiedsince);
    }

    @Override
    public long getIfModifiedSince() {
        return this.connection.getIfModifiedSince();
    }

    @Override
    public boolean getDefaultUseCaches() {
        return this.connection.getDefaultUseCaches();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultusecaches) {
        this.connection.setDefaultUseCaches(defaultusecaches);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        this.connection.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        this.connection.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return this.connection.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return this.connection.getRequestProperties();
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        this.connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        this.connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunklen) {
        this.connection.setChunkedStreamingMode(chunklen);
    }

    @Override
    public InputStream getErrorStream() {
        // The error stream is returned unwrapped, so error bodies are neither buffered nor logged.
        return this.connection.getErrorStream();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        this.connection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return this.connection.getInstanceFollowRedirects();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        this.connection.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return this.connection.getRequestMethod();
    }

    @Override
    public int getResponseCode() throws IOException {
        return this.connection.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return this.connection.getResponseMessage();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        this.connection.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return this.connection.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        this.connection.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return this.connection.getReadTimeout();
    }

    @Override
    public URL getURL() {
        return this.connection.getURL();
    }

    @Override
    public int getContentLength() {
        return this.connection.getContentLength();
    }

    /**
     * Available only on API 24 and later; callers on older Android must check the SDK level before
     * calling.
     */
    @Override
    @RequiresApi(api = 24)
    public long getContentLengthLong() {
        return this.connection.getContentLengthLong();
    }

    @Override
    public String getContentType() {
        return this.connection.getContentType();
    }

    @Override
    public String getContentEncoding() {
        return this.connection.getContentEncoding();
    }

    @Override
    public long getExpiration() {
        return this.connection.getExpiration();
    }

    @Override
    public long getDate() {
        return this.connection.getDate();
    }

    @Override
    public long getLastModified() {
        return this.connection.getLastModified();
    }

    @Override
    public String getHeaderField(String name) {
        return this.connection.getHeaderField(name);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return this.connection.getHeaderFields();
    }

    @Override
    public int getHeaderFieldInt(String name, int Default) {
        return this.connection.getHeaderFieldInt(name, Default);
    }

    @Override
    @RequiresApi(api = 24)
    public long getHeaderFieldLong(String name, long Default) {
        return this.connection.getHeaderFieldLong(name, Default);
    }

    @Override
    public long getHeaderFieldDate(String name, long Default) {
        return this.connection.getHeaderFieldDate(name, Default);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return this.connection.getHeaderFieldKey(n);
    }

    @Override
    public String getHeaderField(int n) {
        return this.connection.getHeaderField(n);
    }

    // Rethrows a checked exception from a method that does not declare it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, and the cast is erased, so the
        // original IOException escapes unchanged. The RuntimeException return type lets callers
        // write throw, so the compiler treats that path as ending.
        throw (T) thrown;
    }
}
