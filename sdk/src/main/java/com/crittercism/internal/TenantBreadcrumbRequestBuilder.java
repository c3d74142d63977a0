/*
 * Packs breadcrumbs into one upload of "custom_event" events at the event hub path on the tenant
 * URL, tagged protocol "2.3.0". Both paths check, in order, that the custom-event protocol setting
 * includes "2.3.0", that a tenant URL exists and that a token exists, and they return null at the
 * first check that fails. build parses the setting as a comma-separated list and hands event
 * assembly to the superclass helper. buildRequest uses ProtocolVersions, writes each event's
 * fields inline, and asks for a refresh when there is no token. Each constructor sets only the
 * token source that one of these paths reads.
 */
package com.crittercism.internal;

import androidx.annotation.NonNull;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.crittercism.app.AppSettings;

/**
 * Builds requests for tenant breadcrumb events.
 * Builds one request that sends breadcrumbs as "custom_event" events to the tenant host. Sending
 * needs a supported protocol, a tenant URL and a token.
 */
public final class TenantBreadcrumbRequestBuilder extends EventPayloadBuilder {
    public AppSettings appSettings;
    /**
     * Set only by the first constructor, and read only by build.
     */
    public AuthTokenCache tokenProvider;
    // Set by the constructor that CrittercismSession calls, whose body is buildRequest (the DataSender path).
    public TokenProvider tokenManager;

    public TenantBreadcrumbRequestBuilder(DeviceInfo deviceInfo, AppSettings settings, @NonNull AuthTokenCache provider) {
        super(deviceInfo);
        appSettings = settings;
        tokenProvider = provider;
    }

    public TenantBreadcrumbRequestBuilder(final DeviceInfo appInfo, final AppSettings settings,
        final TokenProvider tokenManager) {
        super(appInfo);
        this.appSettings = settings;
        this.tokenManager = tokenManager;
    }

    @Override
    public final Map<String, Object> getEventFields(Identifiable item) {
        Breadcrumb event = (Breadcrumb) item;
        Map<String, Object> params = new HashMap<>();
        params.put("rate", event.rate);
        // The type goes through EventTypes.ordinal here, while the inline path writes
        // breadcrumbType - 1.
        params.put("custom_event_type", EventTypes.ordinal(event.breadcrumbType));
        params.put("name", event.message);
        // userflow_id is sent only when it is non-null; the inline path never sends it.
        if (event.userflowId != null) {
            params.put("userflow_id", event.userflowId);
        }
        params.put("tenant_only", event.tenant);

        return params;
    }

    @Override
    public final Map<String, Object> getCommonFields(Identifiable eventIn) {
        Breadcrumb event = (Breadcrumb) eventIn;
        Map<String, Object> commonProps = new HashMap<>();
        putAppInfo(commonProps, event);
        return commonProps;
    }

    @Override
    public final HttpRequest build(EndpointConfig endpointConfig, List<? extends Identifiable> instancesIn) throws MalformedURLException {
        String protocolVersions = AppSettings.CUSTOM_EVENT_PROTOCOL_VERSIONS.get(appSettings.getStore());
        boolean supported = false;
        // A null or blank setting means unsupported. Entries are not trimmed, so "2.2.0, 2.3.0"
        // splits into "2.2.0" and " 2.3.0", which does not match.
        if (protocolVersions != null && protocolVersions.trim().length() > 0) {
            String[] entries = protocolVersions.split(",");
            Set<String> versions = new HashSet<>(Arrays.asList(entries));

            supported = versions.contains("2.3.0");
        }
        LogUtil.logWithPrefix("supported protocol versions: ", protocolVersions);
        if (!supported) {
            LogUtil.logWithPrefix("no protocol version supported: ", protocolVersions);
            return null;
        }

        URL host = endpointConfig.tenantUrl;
        if (host == null) {
            Logger.debug("no hostname for tenant breadcrumb events; will try reporting again later");
            return null;
        }
        // The leading "/" keeps only the scheme, host and port of the tenant URL.
        URL eventHubUrl = new URL(host, "/api/v2/protocol/event/a/apteligent");
        Map<String, String> headers = HttpRequest.defaultHeaders(this.config);

        AuthToken token = tokenProvider.getToken();
        // No refresh is requested here, unlike in buildRequest.
        if (token == null) {
            Logger.debug("No access token for tenant breadcrumb request.");
            return null;
        }
        String authorization = StringConcat.concat("Bearer ", token.token);
        headers.put("Authorization", authorization);

        // The superclass helper is given the event name and protocol version that the inline path
        // also uses.
        EventUploadRequest request = buildRequest(eventHubUrl, headers, instancesIn, "2.3.0", "custom_event").build();
        Logger.debug("created request for tenant breadcrumb events");
        return request;
    }

    @Override
    public final HttpRequest buildRequest(final EndpointConfig endpointConfig, final List events)
            throws MalformedURLException {
        final Map<String, String> params;
        final EventUploadRequest.EventUploadRequestBuilder builder;
        final URL url;
        // Read through appSettings.get and parsed by ProtocolVersions; its supports230 flag alone
        // decides whether the request goes ahead.
        final String protocolVersions = appSettings.get(AppSettings.CUSTOM_EVENT_PROTOCOL_VERSIONS);
        final ProtocolVersions versions = new ProtocolVersions(protocolVersions);
        Logger.debug("supported protocol versions: "+protocolVersions);
        if (!versions.supports230) {
            Logger.debug("no protocol version supported: "+protocolVersions);
            return null;
        }
        if (null == endpointConfig.tenantUrl) {
            Logger.debug("no hostname for tenant breadcrumb events; will try reporting again later");
            return null;
        }
        url = new URL(endpointConfig.tenantUrl, "/api/v2/protocol/event/a/apteligent");
        params = HttpRequest.defaultHeaders(appInfo);
        if (null != tokenManager) {
            final AuthToken token = tokenManager.getToken();
            if (null != token) {
                // The bearer token is added to the same params map that defaultHeaders returned.
                params.put("Authorization", "Bearer " + token.token);
                final EventUploadRequest.EventUploadRequestBuilder requestBuilder = new EventUploadRequest.EventUploadRequestBuilder();
                requestBuilder.url = url;
                builder = requestBuilder.headers(params);
                // Every element must be a Breadcrumb, or the cast throws.
                for (final Identifiable event : (List<Identifiable>) events) {
                    // Any element that is not a Breadcrumb throws ClassCastException and stops the
                    // whole request.
                    final Breadcrumb breadcrumbEvent = (Breadcrumb) event;
                    final long timestampMillis = breadcrumbEvent.timestamp;

                    final Map<String, Object> data = new HashMap<String, Object>();
                    Map<String, Object> clientState = new HashMap<String, Object>();
                    clientState.put("app_id", breadcrumbEvent.clientState.appId);
                    clientState.put("app_version", breadcrumbEvent.clientState.appVersion);
                    clientState.put("app_version_code", breadcrumbEvent.clientState.appVersionCode);
                    // deviceUuid must be a well-formed UUID string, or fromString throws and no
                    // request is built.
                    clientState.put("device_uuid", UUID.fromString(breadcrumbEvent.clientState.deviceUuid));
                    clientState.put("device_model", breadcrumbEvent.clientState.deviceModel);
                    clientState.put("library_version", breadcrumbEvent.clientState.libraryVersion);
                    clientState.put("platform", "android");
                    clientState.put("system_name", breadcrumbEvent.clientState.systemName);
                    clientState.put("system_version", breadcrumbEvent.clientState.systemVersion);

                    if (StringUtils.isNotEmpty(breadcrumbEvent.clientState.userName)) {
                        clientState.put("user_name", breadcrumbEvent.clientState.userName);
                    }

                    if (StringUtils.isNotEmpty(breadcrumbEvent.clientState.appConfigAppName)) {
                        clientState.put("app_config_app_name", breadcrumbEvent.clientState.appConfigAppName);
                    }

                    data.putAll(clientState);
                    data.put("protocol_version", "2.3.0");

                    final Map<String, Object> breadcrumbPayload = new HashMap<String, Object>();
                    breadcrumbPayload.put("rate", breadcrumbEvent.rate);
                    // The type is shifted down by one; for example, breadcrumbType 2 is sent as 1.
                    breadcrumbPayload.put("custom_event_type", breadcrumbEvent.breadcrumbType - 1);
                    breadcrumbPayload.put("name", breadcrumbEvent.message);
                    breadcrumbPayload.put("tenant_only", breadcrumbEvent.tenant);
                    data.putAll(breadcrumbPayload);

                    final Map<String, Object> carrierPayload = new HashMap<String, Object>();
                    carrierPayload.put("carrier", breadcrumbEvent.clientState.carrier);
                    carrierPayload.put("mcc", breadcrumbEvent.clientState.mcc);
                    carrierPayload.put("mnc", breadcrumbEvent.clientState.mnc);
                    carrierPayload.put("locale", breadcrumbEvent.clientState.locale);
                    data.putAll(carrierPayload);

                    // The timestamp and uuid go into the event envelope, not into data.
                    builder.addEvent(new EventJsonWriter("custom_event", new Date(timestampMillis),
                            breadcrumbEvent.uuid, data));
                }
                final EventUploadRequest request = builder.build();
                Logger.debug("created request for tenant breadcrumb events");
                return request;
            } else {
                Logger.debug("no access token for tenant breadcrumb request; requesting new token");
                // Returns null after asking for a refresh, so no request is made on this call.
                tokenManager.requestRefresh();
                return null;
            }
        } else {
            Logger.debug("no token provider for tenant breadcrumb request");
            return null;
        }
    }
}
