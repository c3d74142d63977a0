/*
 * Maps each exception event into the common fields (app, device and resource info) and the
 * per-event fields, then hands them to the inherited buildRequest with the tenant URL and headers.
 * build makes a request only when the store's crash protocol list includes 2.3.0, a tenant URL is
 * set and a token is cached; otherwise it returns null.
 */
package com.crittercism.internal;

import androidx.annotation.NonNull;

import com.crittercism.app.AppSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Builds upload requests for ExceptionEvent records under the event type plugin_exception.
 * They are sent only to the tenant host, with a bearer token.
 */
public final class PluginCrashProtocol extends EventPayloadBuilder {
    public AppSettings appSettings;
    public AuthTokenCache tokenProvider;

    public PluginCrashProtocol(DeviceInfo info, AppSettings settings, @NonNull AuthTokenCache tokenProvider) {
        super(info);
        appSettings = settings;
        this.tokenProvider = tokenProvider;
    }

    @Override
    public final Map<String, Object> getCommonFields(Identifiable item) {
        // The cast requires every item to be an ExceptionEvent.
        final ExceptionEvent event = (ExceptionEvent) item;
        final Map<String, Object> common = new HashMap<>();
        putAppInfo(common, event);
        putDeviceDetails(common, event);
        putResourceInfo(common, event);

        return common;
    }

    @Override
    public final Map<String, Object> getEventFields(Identifiable item) {
        final ExceptionEvent event = (ExceptionEvent) item;
        final Map<String, Object> map = new HashMap<>();

        map.put("rate", event.rate);
        map.put("name", event.exceptionName);
        map.put("error_reason", event.reason);
        map.put("tenant_only", event.tenant);
        // stacktraceStr must be non-null, because new StringBuilder throws NullPointerException on
        // null.
        map.put("error_trace", new StringBuilder(event.stacktraceStr));
        map.put("development_platform_enum", event.developmentPlatform);
        map.put("is_handled", event.handled);

        return map;
    }

    @Override
    public final HttpRequest build(EndpointConfig endpointConfig, List<? extends Identifiable> events) throws MalformedURLException {
        final String protocolVersions = AppSettings.CRASH_PROTOCOL_VERSIONS.get(this.appSettings.getStore());
        boolean supported = false;
        // The list is split on commas with no trimming, so "2.0.0,2.3.0" counts as supported,
        // while "2.0.0, 2.3.0" does not.
        if (protocolVersions != null && protocolVersions.trim().length() > 0) {
            final HashSet<String> versions = new HashSet<>(Arrays.asList(protocolVersions.split(",")));
            supported = versions.contains("2.3.0");
        }
        LogUtil.logWithPrefix("supported plugin crash protocol versions: ", protocolVersions);
        HttpRequest result = null;

        if (!supported) {
            LogUtil.logWithPrefix("no plugin crash protocol version supported: ", protocolVersions);
        } else if (endpointConfig.tenantUrl == null) {
            Logger.debug("no hostname for tenant plugin crash events; will try reporting again later");
        } else {
            // The absolute path replaces any path on tenantUrl.
            final URL url = new URL(endpointConfig.tenantUrl, "/api/v2/protocol/event/a/apteligent");
            final Map<String, String> headers = HttpRequest.defaultHeaders(this.config);

            // add the authorization header
            final AuthToken token = tokenProvider.getToken();
            if (token != null) {
                headers.put("Authorization", "Bearer " + token.token);
                result = buildRequest(url, headers, events, "2.3.0", "plugin_exception").build();
                Logger.debug("created request for tenant plugin crash events ");
            } else {
                Logger.debug("No access token for tenant breadcrumb request.");
            }
        }
        // null signals that no request was built, whichever check failed.
        return result;
    }
}
