package com.crittercism.internal;

import androidx.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.crittercism.app.AppSettings;

/**
 * Builds requests for tenant breadcrumb events.
 */
public final class TenantBreadcrumbRequestBuilder extends EventFormatter {
    public AppSettings appSettings;
    public AuthTokenCache tokenProvider;

    public TenantBreadcrumbRequestBuilder(SessionState session, AppSettings settings, @NonNull AuthTokenCache provider) {
        super(session);
        appSettings = settings;
        tokenProvider = provider;
    }

    @Override
    public final Map<String, Object> getEventFields(Identifiable events) {
        BreadcrumbEvent event = (BreadcrumbEvent) events;
        Map<String, Object> params = new HashMap<>();
        params.put("rate", event.rate);
        params.put("custom_event_type", EventTypes.ordinal(event.breadcrumbType));
        params.put("name", event.name);
        // The key is left out, rather than sent as null, when there is no user flow.
        if (event.userflowId != null) {
            params.put("userflow_id", event.userflowId);
        }
        params.put("tenant_only", event.tenant);

        return params;
    }

    @Override
    public final Map<String, Object> getCommonFields(Identifiable eventIn) {
        BreadcrumbEvent event = (BreadcrumbEvent) eventIn;
        Map<String, Object> commonProps = new HashMap<>();
        putAppInfo(commonProps, event);
        return commonProps;
    }

    @Override
    public final HttpRequest build(EndpointConfig endpointConfig, List<? extends Identifiable> instancesIn) throws MalformedURLException {
        // Requests are built only if the comma-separated setting contains exactly "2.3.0". Entries
        // are not trimmed, so "2.1.0, 2.3.0" yields " 2.3.0" and is treated as unsupported.
        String versionString = (String) AppSettings.SUPPORTED_PROTOCOL_VERSIONS.getValue(appSettings.getStore());
        boolean supported = false;
        if (versionString != null && versionString.trim().length() > 0) {
            String[] arr = versionString.split(",");
            Set<String> versions = new HashSet<>(Arrays.asList(arr));

            supported = versions.contains("2.3.0");
            versions.contains("2.1.2");
            versions.contains("2.1.0");
            versions.contains("2.0.0");
            versions.contains("1.2.0");
        }
        LogUtil.logWithPrefix("supported protocol versions: ", versionString);
        // A null or blank setting also ends here. This check runs before the URL and token
        // lookups.
        if (!supported) {
            LogUtil.logWithPrefix("no protocol version supported: ", versionString);
            return null;
        }

        URL host = endpointConfig.tenantUrl;
        if (host == null) {
            Logger.debug("no hostname for tenant breadcrumb events; will try reporting again later");
            return null;
        }
        URL eventHubUrl = new URL(host, "/api/v2/protocol/event/a/examplevendor");
        Map<String, String> headers = HttpRequest.defaultHeaders(session);

        // With no cached token the batch is not sent, and null is returned.
        AuthToken token = tokenProvider.getToken();
        if (token == null) {
            Logger.debug("No access token for tenant breadcrumb request.");
            return null;
        }
        String value = TextUtil.concat("Bearer ", token.token);
        headers.put("Authorization", value);

        RequestTask task = buildRequest(eventHubUrl, headers, instancesIn, "2.3.0", "custom_event").build();
        Logger.debug("created request for tenant breadcrumb events");
        return task;
    }
}
