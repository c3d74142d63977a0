/*
 * Turns queued NetEventRecord objects into an upload request for the tenant host under the event
 * type net_event and protocol 2.3.0. getCommonFields and getEventFields supply the per-record
 * maps, and build checks that the store's settings list 2.3.0, that a tenant URL exists and that a
 * token is cached. If any of these checks fails, build returns null and creates no request.
 */
package com.crittercism.internal;

import androidx.annotation.NonNull;

import com.crittercism.app.AppSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class NetEventProtocol extends EventPayloadBuilder {
    public AppSettings appSettings;
    public AuthTokenCache tokenProvider;

    public NetEventProtocol(DeviceInfo deviceInfo, AppSettings settings, @NonNull AuthTokenCache tokenProvider) {
        super(deviceInfo);
        appSettings = settings;
        this.tokenProvider = tokenProvider;
    }

    @Override
    public final Map<String, Object> getCommonFields(Identifiable e) {
        // The cast requires every event handed to this builder to be a NetEventRecord.
        final NetEventRecord event = (NetEventRecord) e;
        final Map<String, Object> common = new HashMap<>();
        // Net events carry only the app info as common fields, with no device or resource details.
        putAppInfo(common, event);

        return common;
    }

    @Override
    public final Map<String, Object> getEventFields(Identifiable e) {
        final NetEventRecord event = (NetEventRecord) e;
        final Map<String, Object> map = new HashMap<>();

        map.put("rate", event.rate);
        map.put("url", event.url);
        map.put("http_method", event.requestMethod);
        // Start and end times are stored as epoch millis and are sent as Date objects.
        map.put("start_time", new Date(event.startTime));
        map.put("end_time", new Date(event.endTime));
        map.put("bytes_received", event.bytesReceived);
        map.put("bytes_sent", event.bytesSent);
        map.put("http_status_code", event.responseCode);
        map.put("tenant_only", event.tenant);
        putLocation(map, event.location);

        return map;
    }

    @Override
    public final HttpRequest build(EndpointConfig endpoint, List<? extends Identifiable> events) throws MalformedURLException {
        final String supportedVersions = AppSettings.NETWORK_PROTOCOL_VERSIONS.get(this.appSettings.getStore());
        boolean supported = false;
        // Entries are compared as written, without trimming, so the list must have no spaces after
        // its commas; for example, "2.1.0,2.3.0" is supported, but "2.1.0, 2.3.0" is not.
        if (supportedVersions != null && supportedVersions.trim().length() > 0) {
            final HashSet<String> versions = new HashSet<>(Arrays.asList(supportedVersions.split(",")));
            supported = versions.contains("2.3.0");
        }
        LogUtil.logWithPrefix("supported network event protocol versions: ", supportedVersions);
        HttpRequest result = null;

        if (!supported) {
            LogUtil.logWithPrefix("no network event protocol version supported: ", supportedVersions);
        } else if (endpoint.tenantUrl == null) {
            Logger.debug("no hostname for tenant network events; will try reporting again later");
        } else {
            // The path replaces any path already on tenantUrl, because it starts with a slash.
            final URL url = new URL(endpoint.tenantUrl, "/api/v2/protocol/event/a/apteligent");
            final Map<String, String> headers = HttpRequest.defaultHeaders(this.config);

            // add the authorization header
            final AuthToken token = tokenProvider.getToken();
            // The token is read on every build, so a token that arrives later is picked up on the
            // next attempt.
            if (token != null) {
                headers.put("Authorization", "Bearer " + token.token);
                result = buildRequest(url, headers, events, "2.3.0", "net_event").build();
                Logger.debug("created request for tenant network events");
            } else {
                Logger.debug("No access token for tenant net event request.");
            }
        }

        // Returns null in all three failure cases, so the caller must handle a missing request.
        return result;
    }
}
