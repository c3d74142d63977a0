package com.crittercism.internal;

import com.google.protobuf.MessageLite;

import org.json.JSONObject;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request ready to send: method, url, headers and an optional body.
 */
public class HttpRequest {
    public String method;
    public URL url;
    public Map<String, String> headers;
    public byte[] body;

    public HttpRequest(final String method, final URL url, final byte[] body,
            final Map<String, String> headers) {
        this.method = method;
        this.url = url;
        this.body = body;
        this.headers = headers;
    }

    /**
     * The headers every event request carries. Returns a new mutable map on each call, so callers
     * may add their own headers (e.g. Authorization).
     */
    public static Map<String, String> defaultHeaders(final DeviceInfo deviceInfo) {
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("CRAppId", deviceInfo.appKey);
        headers.put("CRAppVersion", deviceInfo.appVersion.version);
        headers.put("CRVersion", "24.3.0");
        headers.put("CRPlatform", "android");
        headers.put("CRDevelopmentPlatform", deviceInfo.platform);
        headers.put("CRDeviceId", deviceInfo.getDeviceIdString());
        return headers;
    }

    /**
     * A POST whose body is the JSON payload.
     */
    public static HttpRequest create(final URL url, final JSONObject payload,
            final Map<String, String> headers) {
        headers.put("Content-Type", "application/json");
        return new HttpRequest("POST", url, payload.toString().getBytes(Charset.forName("UTF-8")),
                headers);
    }

    /**
     * A GET without body.
     */
    public static HttpRequest create(final URL url, final Map<String, String> headers) {
        return new HttpRequest("GET", url, null, headers);
    }

    /**
     * Builds a POST whose body is one serialized protobuf message.
     */
    public static class Builder {
        public URL url;
        public MessageLite body;
        public Map<String, String> headers = new HashMap<String, String>();

        public Builder() {
            this.headers.put("Content-Type", "application/x-protobuf");
        }

        public Builder setHeaders(final Map<String, String> headers) {
            this.headers.putAll(headers);
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest("POST", url, body == null ? null : body.toByteArray(), headers);
        }
    }
}
