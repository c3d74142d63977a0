/*
 * Turns a batch of finished user flows into one authenticated upload request for the tenant event
 * endpoint. Each constructor sets one token source: a TokenProvider, which can be asked to
 * refresh, or an AuthTokenCache, which is only read. build checks, in order, the user flow
 * protocol setting for 2.3.0 support, a tenant URL and a token, and returns null at the first
 * failure. It then flattens each flow's device state, timing, outcome and carrier and locale
 * fields into one "user_flow" event.
 */
package com.crittercism.internal;

import android.os.Build;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import com.crittercism.app.AppSettings;

public final class TenantUserFlowRequest extends RequestBuilder {
    /**
     * Must be non-null; its USERFLOW_PROTOCOL_VERSIONS entry gates every build.
     */
    private AppSettings config;
    /**
     * Set only by the first constructor; null when the cache constructor is used.
     */
    private TokenProvider tokenProvider;

    /**
     * Leaves tokenCache null, so build reads tokens from the provider and can ask it to refresh.
     */
    public TenantUserFlowRequest(DeviceInfo appInfo, AppSettings requestConfig, TokenProvider tokenProvider) {
        super(appInfo);

        this.config = requestConfig;
        this.tokenProvider = tokenProvider;
    }

    // The start's "TENANT-UF" reporter: the token comes from the SDK-wide AuthTokenCache.
    private AuthTokenCache tokenCache;

    /**
     * Leaves tokenProvider null, so a missing token makes build return null without any refresh
     * request.
     */
    public TenantUserFlowRequest(DeviceInfo appInfo, AppSettings requestConfig, AuthTokenCache tokenCache) {
        super(appInfo);

        this.config = requestConfig;
        this.tokenCache = tokenCache;
    }

    @Override
    public final HttpRequest build(EndpointConfig endpoints, List events)
            throws MalformedURLException {
        // Only 2.3.0 support allows the build, matching the protocol version every event declares.
        String serverProtocolVersions = config.get(AppSettings.USERFLOW_PROTOCOL_VERSIONS);
        ProtocolVersions versions = new ProtocolVersions(serverProtocolVersions);
        Logger.debug("supported protocol versions: " + String.valueOf(serverProtocolVersions));
        if (!versions.supports230) {
            Logger.debug("no protocol version supported: " + serverProtocolVersions);

            return null;
        }

        URL host = endpoints.tenantUrl;
        if (host == null) {
            Logger.debug("no hostname for tenant user flow events; will try reporting again later");

            return null;
        }
        // The path begins with "/", so it replaces any path on the tenant URL.
        final URL url = new URL(host, "/api/v2/protocol/event/a/apteligent");
        final Map<String, String> headers = HttpRequest.defaultHeaders(appInfo);
        EventUploadRequest.EventUploadRequestBuilder req;

        if (tokenProvider != null || tokenCache != null) {
            // A provider is preferred when both are set; with either constructor only one is
            // non-null, so the one given is used.
            final AuthToken token = tokenProvider != null ? tokenProvider.getToken() : tokenCache.getToken();
            if (token != null) {
                // Must be added before headers is passed to headers() below.
                headers.put("Authorization", "Bearer " + token.token);
            } else {
                Logger.debug("no access token for tenant breadcrumb request; requesting new token");
                // Only a provider can be asked to refresh; with the cache alone the call simply
                // returns null.
                if (tokenProvider != null) {
                    tokenProvider.requestRefresh();
                }

                return null;
            }
        } else {
            Logger.debug("no token provider for tenant breadcrumb request");

            return null;
        }
        req = new EventUploadRequest.EventUploadRequestBuilder();
        req.url = url;
        req = req.headers(headers);

        for (Object item : events) {
            // Every element must be a UserFlowEvent, or the cast throws and no request is
            // returned.
            final UserFlowEvent event = (UserFlowEvent)item;
            // The event time is the flow's end time in milliseconds since the epoch, not a
            // separate timestamp.
            final Date eventTime = new Date(event.endTime);
            final UUID eventId = event.uuid;
            final Map<String, Object> params = new HashMap<String, Object>();

            // Pre-processes client state.
            final Map<String, Object> clientState = new HashMap<String, Object>();
            /* Required clientState parameters */
            clientState.put("app_id", event.clientState.appId);
            clientState.put("app_version", event.clientState.appVersion);
            clientState.put("app_version_code", event.clientState.appVersionCode);
            // A malformed device UUID throws IllegalArgumentException and aborts the whole batch.
            clientState.put("device_uuid", UUID.fromString(event.clientState.deviceUuid));
            clientState.put("device_model", event.clientState.deviceModel);
            clientState.put("library_version", event.clientState.libraryVersion);
            clientState.put("platform", "android");
            clientState.put("system_name", event.clientState.systemName);
            clientState.put("system_version", event.clientState.systemVersion);
            /* Optional clientState parameters */
            if (StringUtils.isNotEmpty(event.clientState.userName)) {
                clientState.put("user_name", event.clientState.userName);
            }
            if (StringUtils.isNotEmpty(event.clientState.appConfigAppName)) {
                clientState.put("app_config_app_name", event.clientState.appConfigAppName);
            }

            params.putAll(clientState);

            // Userflow-specific params.
            params.put("protocol_version", "2.3.0");
            // Client state and protocol version 2.3.0 are already in params; these properties
            // follow, then carrier and locale.
            Map<String, Object> eventProps = new HashMap<String, Object>();
            eventProps.put("rate", event.rate);
            // Type and state are sent shifted down by one, so a stored type of 1 goes out as 0 and
            // a state of 3 as 2.
            eventProps.put("user_flow_type", event.type - 1);
            eventProps.put("name", event.flowName);
            eventProps.put("state", event.state - 1);
            eventProps.put("start_time", new Date(event.startTime));
            eventProps.put("end_time", new Date(event.endTime));
            // The timeout is sent as stored, in milliseconds as the key names it.
            eventProps.put("user_flow_timeout_millis", event.timeout);
            if (event.value != null) {
                eventProps.put("value", event.value);
            }
            // Elapsed time is end minus start, so start 1000 and end 4500 give 3500; an end before
            // the start yields a negative value.
            eventProps.put("elapsed_time_millis", event.endTime - event.startTime);
            Long activeTimeMillis = event.activeTime;
            // Active time is sent only on API level 14 (Ice Cream Sandwich) or later and only when
            // it was recorded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && activeTimeMillis != null) {
                eventProps.put("active_time_millis", activeTimeMillis);
            }
            // value and crash_id are optional and are added only when non-null.
            if (event.crashId != null) {
                eventProps.put("crash_id", event.crashId);
            }
            eventProps.put("tenant_only", event.tenant);

            params.putAll(eventProps);

            Map<String, Object> umbrellaProps = new HashMap<String, Object>();
            // Carrier, mcc, mnc and locale are put even when null.
            umbrellaProps.put("carrier", event.clientState.carrier);
            umbrellaProps.put("mcc", event.clientState.mcc);
            umbrellaProps.put("mnc", event.clientState.mnc);
            umbrellaProps.put("locale", event.clientState.locale);

            params.putAll(umbrellaProps);

            // Each flow becomes one "user_flow" entry with its own UUID.
            req.addEvent(new EventJsonWriter("user_flow", eventTime, eventId, params));
        }

        // Built even for an empty list, giving a request with no events.
        final HttpRequest request = req.build();
        Logger.debug("created request for tenant user flow events");

        return request;
    }
}
