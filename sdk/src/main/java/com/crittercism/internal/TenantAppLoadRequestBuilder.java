/*
 * Packs stored app load events into one upload of "appload" events at the event hub path on the
 * tenant URL, tagged protocol "2.3.0". build uses an AuthTokenCache and the superclass field
 * helpers. buildRequest uses a TokenProvider, writes the same kinds of fields inline, and asks for
 * a token refresh when no token is present. Both paths mark as "current" only the event with the
 * greatest timestamp. Each constructor sets only the token source that one of these paths reads.
 */
package com.crittercism.internal;

import androidx.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.crittercism.app.AppSettings;

/**
 * Builds requests for tenant app load events.
 * Builds one request that sends app loads to the tenant host. It cannot send without a token
 * manager and a current token.
 */
public final class TenantAppLoadRequestBuilder extends EventPayloadBuilder {
    /**
     * Set only by the first constructor, and read only by build.
     */
    public AuthTokenCache tokenProvider;
    // Set by the constructor that CrittercismSession calls, whose body is buildRequest (the DataSender path).
    public AppSettings appSettings;
    /**
     * Set only by the second constructor; buildRequest returns null when it is null.
     */
    public TokenProvider tokenManager;

    public TenantAppLoadRequestBuilder(DeviceInfo deviceInfo, @NonNull AuthTokenCache provider) {
        super(deviceInfo);
        this.tokenProvider = provider;
    }

    public TenantAppLoadRequestBuilder(final DeviceInfo appInfo, final AppSettings settings,
        final TokenProvider tokenManager) {
        super(appInfo);
        this.appSettings = settings;
        this.tokenManager = tokenManager;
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
        // Because the path starts with "/", URL resolution keeps only the scheme, host and port of
        // the tenant URL.
        URL eventHubUrl = new URL(host, "/api/v2/protocol/event/a/apteligent");
        // The headers come from the superclass config; Authorization is added to this same map
        // below.
        Map<String, String> headers = HttpRequest.defaultHeaders(this.config);

        AuthToken token = tokenProvider.getToken();
        // Unlike buildRequest, a missing token here does not ask for a refresh.
        if (token == null) {
            Logger.debug("No access token for tenant app load request;");
            return null;
        }
        String authorization = StringConcat.concat("Bearer ", token.token);
        headers.put("Authorization", authorization);

        EventUploadRequest.EventUploadRequestBuilder builder = new EventUploadRequest.EventUploadRequestBuilder();
        builder.url = eventHubUrl;
        builder.headers.putAll(headers);
        AppLoadEvent latest = null;
        for (Identifiable item : instancesIn) {
            AppLoadEvent event = (AppLoadEvent) item;
            long timestamp = event.timestamp;
            // Strict less-than keeps the first of equal timestamps. With events at 100, 200 and
            // 200, the first event at 200 becomes latest.
            if (latest == null || latest.timestamp < timestamp) {
                latest = event;
            }
        }

        for (Identifiable item : instancesIn) {
            AppLoadEvent event = (AppLoadEvent) item;
            long timestamp = event.timestamp;
            Date occurrenceTime = new Date(timestamp);
            UUID uuid = event.uuid;

            // latest is null only for an empty list, and then this loop never runs.
            boolean current = (latest != null) && latest.equals(event);

            Map<String, Object> properties = new HashMap<>();
            Map<String, Object> common = new HashMap<>();
            putAppInfo(common, event);
            // Keys put after this point replace common keys of the same name.
            properties.putAll(common);

            properties.put("protocol_version", "2.3.0");
            properties.putAll(buildAppLoadParams(event));
            properties.put("current", current);
            properties.putAll(getCarrierInfo(event));

            EventJsonWriter appLoad = new EventJsonWriter("appload", occurrenceTime, uuid, properties);
            builder.events.add(appLoad);
        }
        EventUploadRequest request = builder.build();
        Logger.debug("created request for tenant app load events");
        return request;
    }

    /**
     * Shared by getEventFields and build. The type goes through EventTypes.ordinal here, while
     * buildRequest writes eventType - 1 directly.
     */
    public static Map<String, Object> buildAppLoadParams(AppLoadEvent evt) {
        Map<String, Object> params = new HashMap<>();
        params.put("rate", evt.rate);
        params.put("app_load_type", EventTypes.ordinal(evt.eventType));
        params.put("tenant_only", evt.tenantOnly);
        return params;
    }

    @Override
    public final HttpRequest buildRequest(final EndpointConfig endpointConfig, final List events)
            throws MalformedURLException {
        final Map<String, String> params;
        final EventUploadRequest.EventUploadRequestBuilder builder;
        final URL url;
        if (null == endpointConfig.tenantUrl) {
            Logger.debug("no hostname for tenant app load events; will try reporting again later");
            return null;
        }
        url = new URL(endpointConfig.tenantUrl, "/api/v2/protocol/event/a/apteligent");
        // Headers are built from appInfo here, whereas build uses config.
        params = HttpRequest.defaultHeaders(appInfo);
        if (null != tokenManager) {
            final AuthToken token = tokenManager.getToken();
            if (null != token) {
                params.put("Authorization", "Bearer " + token.token);
                final EventUploadRequest.EventUploadRequestBuilder requestBuilder = new EventUploadRequest.EventUploadRequestBuilder();
                requestBuilder.url = url;
                builder = requestBuilder.headers(params);

                AppLoadEvent currentEvent = null;
                // The same latest-timestamp choice as in build. The raw list is cast, so any
                // element that is not an AppLoadEvent throws ClassCastException.
                for (final Identifiable event : (List<Identifiable>) events) {
                    final AppLoadEvent appLoadEvent = (AppLoadEvent) event;
                    final long timestampMillis = appLoadEvent.timestamp;
                    if (null == currentEvent || currentEvent.timestamp < timestampMillis) {
                        currentEvent = appLoadEvent;
                    }
                }

                for (final Identifiable event : (List<Identifiable>) events) {
                    final AppLoadEvent appLoadEvent = (AppLoadEvent) event;
                    final long timestampMillis = appLoadEvent.timestamp;

                    final boolean current =
                            (null != currentEvent) &&
                            (currentEvent.equals(appLoadEvent));

                    final Map<String, Object> data = new HashMap<String, Object>();
                    final Map<String, Object> clientState = new HashMap<String, Object>();
                    clientState.put("app_id", appLoadEvent.clientState.appId);
                    clientState.put("app_version", appLoadEvent.clientState.appVersion);
                    clientState.put("app_version_code", appLoadEvent.clientState.appVersionCode);
                    // deviceUuid must be a well-formed UUID string; otherwise fromString throws
                    // and no request is built for any event.
                    clientState.put("device_uuid", UUID.fromString(appLoadEvent.clientState.deviceUuid));
                    clientState.put("device_model", appLoadEvent.clientState.deviceModel);
                    clientState.put("library_version", appLoadEvent.clientState.libraryVersion);
                    clientState.put("platform", "android");
                    clientState.put("system_name", appLoadEvent.clientState.systemName);
                    clientState.put("system_version", appLoadEvent.clientState.systemVersion);

                    // user_name and app_config_app_name are added only when isNotEmpty passes for
                    // them.
                    if (StringUtils.isNotEmpty(appLoadEvent.clientState.userName)) {
                        clientState.put("user_name", appLoadEvent.clientState.userName);
                    }

                    if (StringUtils.isNotEmpty(appLoadEvent.clientState.appConfigAppName)) {
                        clientState.put("app_config_app_name", appLoadEvent.clientState.appConfigAppName);
                    }

                    data.putAll(clientState);
                    data.put("protocol_version", "2.3.0");

                    final Map<String, Object> appLoadPayload = new HashMap<String, Object>();
                    appLoadPayload.put("rate", appLoadEvent.rate);
                    // An eventType of 1, the value both constructors set, is sent as 0.
                    appLoadPayload.put("app_load_type", appLoadEvent.eventType - 1);
                    appLoadPayload.put("tenant_only", appLoadEvent.tenantOnly);
                    data.putAll(appLoadPayload);

                    data.put("current", current);

                    final Map<String, Object> carrierPayload = new HashMap<String, Object>();
                    carrierPayload.put("carrier", appLoadEvent.clientState.carrier);
                    carrierPayload.put("mcc", appLoadEvent.clientState.mcc);
                    carrierPayload.put("mnc", appLoadEvent.clientState.mnc);
                    carrierPayload.put("locale", appLoadEvent.clientState.locale);
                    data.putAll(carrierPayload);

                    builder.addEvent(new EventJsonWriter("appload", new Date(timestampMillis),
                            appLoadEvent.uuid, data));
                }
                final EventUploadRequest request = builder.build();
                Logger.debug("created request for tenant app load events");
                return request;
            } else {
                Logger.debug("no access token for tenant app load request; requesting new token");
                // Returns null after asking for a refresh, so no request is made on this call.
                tokenManager.requestRefresh();
                return null;
            }
        } else {
            Logger.debug("no token provider for tenant app load request");
            return null;
        }
    }
}
