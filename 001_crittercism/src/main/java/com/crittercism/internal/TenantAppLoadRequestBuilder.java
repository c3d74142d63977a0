package com.crittercism.internal;

import androidx.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds requests for tenant app load events.
 */
public final class TenantAppLoadRequestBuilder extends EventFormatter {
    public AuthTokenCache tokenProvider;

    public TenantAppLoadRequestBuilder(SessionState session, @NonNull AuthTokenCache provider) {
        super(session);
        this.tokenProvider = provider;
    }

    @Override
    public final Map<String, Object> getEventFields(Identifiable eventIn) {
        AppLoadEvent evt = (AppLoadEvent) eventIn;
        return buildAppLoadParams(evt);
    }

    @Override
    public final Map<String, Object> getCommonFields(Identifiable eventIn) {
        AppLoadEvent event = (AppLoadEvent) eventIn;
        Map<String, Object> commonProps = new HashMap<>();
        putAppInfo(commonProps, event);
        return commonProps;
    }

    @Override
    public final HttpRequest build(EndpointConfig endpointConfig, List<? extends Identifiable> instancesIn) throws MalformedURLException {
        URL host = endpointConfig.tenantUrl;
        if (host == null) {
            Logger.debug("no hostname for tenant app load events; will try reporting again later");
            return null;
        }
        // The path is absolute, so it replaces any path already on the tenant host URL.
        URL eventHubUrl = new URL(host, "/api/v2/protocol/event/a/examplevendor");
        Map<String, String> headers = HttpRequest.defaultHeaders(session);

        AuthToken token = tokenProvider.getToken();
        if (token == null) {
            Logger.debug("No access token for tenant app load request;");
            return null;
        }
        String value = TextUtil.concat("Bearer ", token.token);
        headers.put("Authorization", value);

        RequestTask.Builder builder = new RequestTask.Builder();
        builder.url = eventHubUrl;
        builder.headers.putAll(headers);
        // The first pass picks the event with the greatest timestamp. Because the comparison is
        // strict, the earliest of several tied events wins. With an empty list, latest stays null
        // and the request has no events.
        AppLoadEvent latest = null;
        for (Identifiable item : instancesIn) {
            AppLoadEvent event = (AppLoadEvent) item;
            long timestamp = event.timestamp;
            if (latest == null || latest.timestamp < timestamp) {
                latest = event;
            }
        }

        for (Identifiable item : instancesIn) {
            AppLoadEvent event = (AppLoadEvent) item;
            long timestamp = event.timestamp;
            Date occurrenceTime = new Date(timestamp);
            UUID uuid = event.uuid;

            // Only the event chosen as latest is marked current.
            boolean current = (latest != null) && latest.equals(event);

            Map<String, Object> properties = new HashMap<>();
            Map<String, Object> common = new HashMap<>();
            putAppInfo(common, event);
            // These are added first, so any key they share with later entries is overwritten by
            // the app load params or the carrier info.
            properties.putAll(common);

            properties.put("protocol_version", "2.3.0");
            properties.putAll(buildAppLoadParams(event));
            properties.put("current", current);
            properties.putAll(getCarrierInfo(event));

            EventJsonWriter appLoad = new EventJsonWriter("appload", occurrenceTime, uuid, properties);
            builder.events.add(appLoad);
        }
        RequestTask request = builder.build();
        Logger.debug("created request for tenant app load events");
        return request;
    }

    public static Map<String, Object> buildAppLoadParams(AppLoadEvent evt) {
        Map<String, Object> params = new HashMap<>();
        params.put("rate", evt.rate);
        params.put("app_load_type", EventTypes.ordinal(evt.eventType));
        params.put("tenant_only", evt.tenantOnly);
        return params;
    }
}
