/*
 * Applies the same wrapping as the plain HTTP wrapper, but around an HttpsURLConnection. TLS
 * queries (cipher suite, certificates, principals) and TLS settings (hostname verifier, socket
 * factory) are also forwarded to the wrapped connection. getInputStream buffers the full response,
 * times the read and logs one entry through Crittercism.logNetworkRequest before returning an
 * in-memory stream. getOutputStream returns an InstrumentedOutputStream that logs each body write.
 * All connection state, TLS included, lives on the wrapped object held in connection.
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
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.security.Permission;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public class InstrumentedHttpsUrlConnection extends HttpsURLConnection {

    /**
     * Target of every forwarded call, including the TLS ones. The superclass state set up by
     * super(url) is not consulted by any override shown.
     */
    public HttpsURLConnection connection;

    /**
     * The cast throws ClassCastException when the URL does not yield an HTTPS connection, for
     * example a plain http URL.
     */
    public InstrumentedHttpsUrlConnection(URL url) throws IOException {
        super(url);
        this.connection = (HttpsURLConnection) url.openConnection();
    }

    /**
     * Like the single-argument constructor, but opens the underlying connection through the given
     * proxy.
     */
    public InstrumentedHttpsUrlConnection(URL url, Proxy proxy)  throws IOException {
        super(url);
        this.connection = (HttpsURLConnection)url.openConnection(proxy);
    }

    /**
     * The URL is read from the argument only to build the superclass, so passing null fails with
     * NullPointerException at that call.
     */
    public InstrumentedHttpsUrlConnection(HttpsURLConnection httpsURLConnection) {
        super(httpsURLConnection.getURL());
        this.connection = httpsURLConnection;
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
        // Captured before any I/O so that the success log and the failure log describe the same
        // request.
        String method = connection.getRequestMethod();
        URL url = this.connection.getURL();

        long duration = 0;
        // Always logged as 0 here; request bytes are counted per write by
        // InstrumentedOutputStream.
        long requestSize = 0;
        long responseSize = 0;

        int responseCode;
        try {
            // This may trigger the TLS handshake and send the request. A failure is rethrown
            // without any log entry.
            responseCode = this.connection.getResponseCode();
        } catch (IOException ioException) {
            throw sneakyThrow(ioException);
        }
        try {
            // In order to intercept actual inputStream bytes, we'll read its bytes into an in-memory
            // buffer and return a ByteArrayInputStream which the caller will read from.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // If this throws, for example on an error status, the catch logs 0 for both duration
            // and responseSize, since neither has been assigned yet.
            InputStream realInputStream = connection.getInputStream();
            byte[] data = new byte[1024];
            int count;
            // Timing begins only after the stream is in hand, so handshake and connect time are
            // excluded from duration.
            long start = System.currentTimeMillis();
            // Copies in chunks of up to 1024 bytes until read returns -1. A 3000-byte body might
            // come as 1024, 1024 and 952, giving 3000.
            while ((count = realInputStream.read(data)) > -1) {
                byteArrayOutputStream.write(data,0,count);
            }
            long end = System.currentTimeMillis();
            duration = end - start;
            byteArrayOutputStream.flush();

            // The full decrypted body is held in memory, so heap use grows with response size, and
            // the caller reads nothing until the download is complete.
            byte[] readBytes = byteArrayOutputStream.toByteArray();
            responseSize = readBytes.length;
            Crittercism.logNetworkRequest(method, url, duration, responseSize, requestSize, responseCode, null);
            return new ByteArrayInputStream(readBytes);
        } catch (IOException ioException) {
            // A read error partway through still logs 0 for duration and size, because those are
            // assigned only after the loop completes.
            Crittercism.logNetworkRequest(method, url, duration ,responseSize, requestSize, responseCode, ioException);
            throw sneakyThrow(ioException);
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // A fresh wrapper on each call; its constructor asks the wrapped connection for its output
        // stream.
        return new InstrumentedOutputStream(this.connection);
    }

    @Override
    public int hashCode() {
        return this.connection.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // True when obj is this wrapper or when the wrapped connection equals obj, for example the
        // wrapped connection itself.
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
        // Not instrumented: error bodies pass through unbuffered and unlogged.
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
     * Requires API 24 or later, so older Android callers must guard the call with an SDK check.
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

    /**
     * TLS details are read from the wrapped connection, which is the one that actually performed
     * the handshake.
     */
    @Override
    public String getCipherSuite() {
        return this.connection.getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return this.connection.getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        // Throws SSLPeerUnverifiedException as raised by the wrapped connection, for example
        // before the handshake has happened.
        return this.connection.getServerCertificates();
    }

    @Override
    public java.security.Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return this.connection.getPeerPrincipal();
    }

    @Override
    public java.security.Principal getLocalPrincipal() {
        return connection.getLocalPrincipal();
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier v) {
        // The verifier is installed on the wrapped connection, since that is the one that
        // connects.
        this.connection.setHostnameVerifier(v);
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return this.connection.getHostnameVerifier();
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory sf) {
        // As with the hostname verifier, the factory takes effect only through the wrapped
        // connection.
        this.connection.setSSLSocketFactory(sf);
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return this.connection.getSSLSocketFactory();
    }

    // Rethrows a checked exception from a method that does not declare it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is inferred as RuntimeException and the cast is erased, the original checked
        // exception reaches the caller unchanged. The return type lets callers use throw so the
        // compiler sees the branch end.
        throw (T) thrown;
    }
}
