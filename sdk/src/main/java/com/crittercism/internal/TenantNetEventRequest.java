/*
 * Turns a batch of completed network calls into one authenticated upload request for the tenant
 * event endpoint. build checks the network protocol setting for 2.3.0 support, then a tenant URL,
 * then an access token, and returns null at the first that fails. Each NetworkEvent's device
 * state, request timing, byte counts, status and carrier and locale fields are flattened into one
 * params map and added as a "net_event" event.
 */
package com.crittercism.internal;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import com.crittercism.app.AppSettings;

public final class TenantNetEventRequest extends RequestBuilder {
    /**
     * Must be non-null; its NETWORK_PROTOCOL_VERSIONS entry gates every build.
     */
    private AppSettings config;
    /**
     * When null, build returns null instead of a request.
     */
    private TokenProvider tokenProvider;

    public TenantNetEventRequest(DeviceInfo appInfo, AppSettings requestConfig, TokenProvider tokenProvider) {
        super(appInfo);

        this.config = requestConfig;
        this.tokenProvider = tokenProvider;
    }

    @Override
    public final HttpRequest build(EndpointConfig endpoints, List events)
            throws MalformedURLException {
        // Only 2.3.0 support allows the build, matching the protocol version every event declares.
        String serverProtocolVersions = config.get(AppSettings.NETWORK_PROTOCOL_VERSIONS);
        ProtocolVersions versions = new ProtocolVersions(serverProtocolVersions);
        Logger.debug("supported network event protocol versions: "
                + String.valueOf(serverProtocolVersions));
        if (!versions.supports230) {
            Logger.debug("no network event protocol version supported: "
                    + serverProtocolVersions);

            return null;
        }

        URL host = endpoints.tenantUrl;
        if (host == null) {
            Logger.debug("no hostname for tenant network events; will try reporting again later");

            return null;
        }
        // The path begins with "/", so it replaces any path on the tenant URL.
        final URL url = new URL(host, "/api/v2/protocol/event/a/apteligent");
        final Map<String, String> headers = HttpRequest.defaultHeaders(appInfo);
        EventUploadRequest.EventUploadRequestBuilder req;

        if (tokenProvider != null) {
            final AuthToken token = tokenProvider.getToken();
            if (token != null) {
                // Must be added before headers is passed to headers() below.
                headers.put("Authorization", "Bearer " + token.token);
            } else {
                Logger.debug("no access token for tenant net event request; requesting new token");
                // Without a token, a refresh is requested and this call returns null.
                tokenProvider.requestRefresh();

                return null;
            }
        } else {
            Logger.debug("no token provider for tenant net event request");

            return null;
        }
        req = new EventUploadRequest.EventUploadRequestBuilder();
        req.url = url;
        req = req.headers(headers);

        for (Object item : events) {
            // Each element must be a NetworkEvent, or the cast throws and no request is returned.
            final NetworkEvent event = (NetworkEvent)item;
            // The event time comes from timestamp, not from the call's start or end time.
            final Date eventTime = new Date(event.timestamp);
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
            // Optional fields are added only when non-empty; no device metrics are sent for
            // network events.
            if (StringUtils.isNotEmpty(event.clientState.appConfigAppName)) {
                clientState.put("app_config_app_name", event.clientState.appConfigAppName);
            }

            // Merged first; later maps with the same key would overwrite these values.
            params.putAll(clientState);

            // Network-specific params.
            params.put("protocol_version", "2.3.0");
            Map<String, Object> eventProps = new HashMap<String, Object>();
            eventProps.put("rate", event.rate);
            eventProps.put("url", event.url);
            eventProps.put("http_method", event.requestMethod);
            // Start and end are turned into Date objects from milliseconds since the epoch, with
            // no check that end is not before start.
            eventProps.put("start_time", new Date(event.startTime));
            eventProps.put("end_time", new Date(event.endTime));
            // Byte counts and the status code are sent as recorded, with no range checks.
            eventProps.put("bytes_received", event.bytesReceived);
            eventProps.put("bytes_sent", event.bytesSent);
            eventProps.put("http_status_code", event.responseCode);
            eventProps.put("tenant_only", event.tenant);

            params.putAll(eventProps);

            Map<String, Object> umbrellaProps = new HashMap<String, Object>();
            // Carrier, mcc, mnc and locale are always put, even when null.
            umbrellaProps.put("carrier", event.clientState.carrier);
            umbrellaProps.put("mcc", event.clientState.mcc);
            umbrellaProps.put("mnc", event.clientState.mnc);
            umbrellaProps.put("locale", event.clientState.locale);

            params.putAll(umbrellaProps);

            // Each call becomes one "net_event" entry with its own UUID and time.
            req.addEvent(new EventJsonWriter("net_event", eventTime, eventId, params));
        }

        // Built even for an empty list, giving a request with no events.
        final HttpRequest request = req.build();
        Logger.debug("created request for tenant network events");

        return request;
    }
}
