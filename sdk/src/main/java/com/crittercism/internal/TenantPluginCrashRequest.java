/*
 * Turns a batch of exception events into one authenticated upload request for the tenant event
 * endpoint. build checks the crash protocol setting for 2.3.0 support, then a tenant URL, then an
 * access token, and returns null at the first that fails. Each ExceptionEvent is flattened into
 * one params map from full device state, the exception's name, reason, trace, platform and handled
 * flag, and carrier and locale fields, then added as a "plugin_exception" event. putLongIfNumeric
 * is a static helper that adds disk and SD space only when they fit in a long.
 */
package com.crittercism.internal;

import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import com.crittercism.app.AppSettings;

public final class TenantPluginCrashRequest extends RequestBuilder {
    /**
     * Must be non-null; the crash protocol versions entry gates every build, as it does for
     * TenantCrashRequest.
     */
    private AppSettings config;
    /**
     * When null, build returns null instead of a request.
     */
    private TokenProvider tokenProvider;

    public TenantPluginCrashRequest(DeviceInfo appInfo, AppSettings requestConfig, TokenProvider tokenProvider) {
        super(appInfo);

        this.config = requestConfig;
        this.tokenProvider = tokenProvider;
    }

    /**
     * Parses value as a base-10 integer and stores it as a Long under name only if it survives a
     * round trip through long, leaving the map unchanged otherwise. "2048" is stored as 2048L and
     * "-5" as -5L. "1e3" fails to parse, and "99999999999999999999" overflows, so both are dropped
     * without an error.
     */
    private static void putLongIfNumeric(Map<String, Object> map, String value,
            String name) {
        if (StringUtils.isNotEmpty(value)) {
            BigInteger number;

            try {
                number = new BigInteger(value);
                // check for overflow
                if (number.equals(BigInteger.valueOf(number.longValue()))) {
                    map.put(name, number.longValue());
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    @Override
    public final HttpRequest build(EndpointConfig endpoints, List events)
            throws MalformedURLException {
        // Only 2.3.0 support lets the build continue, matching the protocol version set on every
        // event.
        String serverProtocolVersions = config.get(AppSettings.CRASH_PROTOCOL_VERSIONS);
        ProtocolVersions versions = new ProtocolVersions(serverProtocolVersions);
        Logger.debug("supported plugin crash protocol versions: "
                + String.valueOf(serverProtocolVersions));
        if (!versions.supports230) {
            Logger.debug("no plugin crash protocol version supported: "
                    + serverProtocolVersions);

            return null;
        }

        URL host = endpoints.tenantUrl;
        if (host == null) {
            Logger.debug("no hostname for tenant plugin crash events; will try reporting again later");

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
                Logger.debug("no access token for tenant breadcrumb request; requesting new token");
                // Without a token, a refresh is requested and this attempt returns null.
                tokenProvider.requestRefresh();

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
            // Each element must be an ExceptionEvent; any other type throws ClassCastException and
            // no request is returned.
            final ExceptionEvent event = (ExceptionEvent)item;
            // timestamp is milliseconds since the epoch, as Date expects.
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
            if (StringUtils.isNotEmpty(event.clientState.appConfigAppName)) {
                clientState.put("app_config_app_name", event.clientState.appConfigAppName);
            }
            // A null or empty activity list adds no key; otherwise the names are joined with
            // commas.
            if ((event.clientState.activities != null) && (event.clientState.activities.size() > 0)) {
                clientState.put("activities", StringUtils.join(",", event.clientState.activities));
            }
            if (StringUtils.isNotEmpty(event.clientState.arch)) {
                clientState.put("arch", event.clientState.arch);
            }
            // Orientation outside 0 to 3, or null, is left out.
            if ((event.clientState.orientation != null) &&
                    (event.clientState.orientation >= 0) &&
                    (event.clientState.orientation <= 3)) {
                clientState.put("orientation", event.clientState.orientation);
            }
            if (event.clientState.dpi != null) {
                clientState.put("dpi", event.clientState.dpi);
            }
            if (event.clientState.xdpi != null) {
                clientState.put("xdpi", event.clientState.xdpi);
            }
            if (event.clientState.ydpi != null) {
                clientState.put("ydpi", event.clientState.ydpi);
            }
            // Battery level is sent only as a fraction from 0.0 to 1.0, so 0.4 is kept and 2.0 is
            // dropped.
            if ((event.clientState.batteryLevel != null) &&
                    (event.clientState.batteryLevel >= 0.0f) &&
                    (event.clientState.batteryLevel <= 1.0f)) {
                clientState.put("battery_level", event.clientState.batteryLevel);
            }
            // Negative or null memory values are left out.
            if ((event.clientState.memoryTotal != null) &&
                    (event.clientState.memoryTotal >= 0)) {
                clientState.put("memory_total", event.clientState.memoryTotal);
            }
            if ((event.clientState.memoryUsage != null) &&
                    (event.clientState.memoryUsage >= 0)) {
                clientState.put("memory_usage", event.clientState.memoryUsage);
            }

            // Space values arrive as strings and are sent as Longs only when they parse and fit.
            putLongIfNumeric(clientState, event.clientState.diskSpaceTotal, "disk_space_total");
            putLongIfNumeric(clientState, event.clientState.diskSpaceFree, "disk_space_free");
            putLongIfNumeric(clientState, event.clientState.sdSpaceTotal, "sd_space_total");
            putLongIfNumeric(clientState, event.clientState.sdSpaceFree, "sd_space_free");

            // Client state, protocol version 2.3.0, exception properties and carrier and locale
            // are merged in that order, so a repeated key keeps the later value.
            params.putAll(clientState);

            // Crash point-specific params.
            params.put("protocol_version", "2.3.0");
            // Unlike TenantCrashRequest, no per-thread keys are added; the single trace goes under
            // "error_trace".
            Map<String, Object> eventProps = new HashMap<String, Object>();
            eventProps.put("rate", event.rate);
            eventProps.put("name", event.exceptionName);
            eventProps.put("error_reason", event.reason);
            eventProps.put("tenant_only", event.tenant);
            // new StringBuilder(String) throws NullPointerException for a null stacktraceStr,
            // which would abort the batch.
            eventProps.put("error_trace", new StringBuilder(event.stacktraceStr));
            // Platform and handled flag are copied from the event as they are.
            eventProps.put("development_platform_enum", event.developmentPlatform);
            eventProps.put("is_handled", event.handled);

            params.putAll(eventProps);

            Map<String, Object> umbrellaProps = new HashMap<String, Object>();
            // Put even when null, unlike the optional client state fields.
            umbrellaProps.put("carrier", event.clientState.carrier);
            umbrellaProps.put("mcc", event.clientState.mcc);
            umbrellaProps.put("mnc", event.clientState.mnc);
            umbrellaProps.put("locale", event.clientState.locale);

            params.putAll(umbrellaProps);

            // Each exception becomes one "plugin_exception" entry with its own UUID and time.
            req.addEvent(new EventJsonWriter("plugin_exception", eventTime, eventId, params));
        }

        // Built even for an empty list, giving a request with no events.
        final HttpRequest request = req.build();
        Logger.debug("created request for tenant plugin crash events ");

        return request;
    }
}
