/*
 * Turns a batch of crash reports into one authenticated upload request for the tenant event
 * endpoint. build checks three things in order: the crash protocol setting must report 2.3.0
 * support, a tenant URL must exist, and an access token must be available. It returns null at the
 * first check that fails. It then flattens each CrashReport into one params map from device state,
 * crash fields, per-thread entries from buildThreadInfo and carrier and locale fields, and adds it
 * as a "crash_android" event. The two helpers are static and stateless; the only state is the
 * settings and token provider passed to the constructor.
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

public final class TenantCrashRequest extends RequestBuilder {
    /**
     * Must be non-null, since build reads the crash protocol versions from it before any other
     * check.
     */
    private AppSettings config;
    /**
     * May be null, in which case build returns null instead of a request because no Authorization
     * header can be set.
     */
    private TokenProvider tokenProvider;

    public TenantCrashRequest(DeviceInfo appInfo, AppSettings requestConfig, TokenProvider tokenProvider) {
        super(appInfo);

        this.config = requestConfig;
        this.tokenProvider = tokenProvider;
    }

    /**
     * Stores value under name as a Long only if it is non-empty, parses as a base-10 integer and
     * fits in a long; otherwise the map is left as it was. For example "1024" becomes 1024L and
     * "12.5" or "abc" throws NumberFormatException, which is swallowed. "9223372036854775808"
     * parses, but its longValue wraps to -9223372036854775808, so the round-trip comparison fails
     * and it is dropped.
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

    // builds thread info information for crashes.
    private static Map<String, Object> buildThreadInfo(List<ThreadInfo> threads) {
        // Returns a new map, empty when threads is null, so the caller can putAll the result
        // without further checks.
        Map<String, Object> result = new HashMap<String, Object>();

        if (threads == null) {
            return result;
        }

        // count is both the two-digit index used in each key and the number of threads written so
        // far.
        int count = 0;
        for (ThreadInfo thread : threads) {
            String prefix;

            // Index 7 gives prefix "thread_07" and index 12 gives "thread_12", so each thread
            // writes keys such as "thread_07_name" and "thread_07_state".
            if (0 <= count && count <= 9) {
                prefix = "thread_0" + String.valueOf(count);
            } else if (10 <= count && count <= 99) {
                prefix = "thread_" + String.valueOf(count);
            } else {
                Logger.debug("thread index out of bounds: "
                        + String.valueOf(count));
                continue;
            }

            // put thread name, id and state
            result.put(prefix + "_name", thread.name);
            result.put(prefix + "_id", thread.id);
            result.put(prefix + "_state", thread.state);

            // put the complete trace information of the thread in a string
            if (thread.stacktraceList != null) {
                // The frames are joined with newlines into one text block, which is stored as a
                // StringBuilder like the error stack trace below.
                String stackTrace = StringUtils.join("\n", thread.stacktraceList);
                StringBuilder stackTraceText = new StringBuilder(stackTrace);

                result.put(prefix + "_stacktrace_txt", stackTraceText);
            }

            // Incremented only after this thread's keys are written, so the next thread takes the
            // next index.
            count++;
            // At most 50 threads are written, thread_00 through thread_49; the loop stops right
            // after the 50th.
            if (count >= 50) {
                Logger.debug("exceeded max num of threads; truncating thread info");
                break;
            }
        }

        return result;
    }

    @Override
    public final HttpRequest build(EndpointConfig endpoints, List events)
            throws MalformedURLException {
        // ProtocolVersions parses the configured string, and only 2.3.0 support lets the build
        // continue, because every event below declares that version.
        String serverProtocolVersions = config.get(AppSettings.CRASH_PROTOCOL_VERSIONS);
        ProtocolVersions versions = new ProtocolVersions(serverProtocolVersions);
        Logger.debug("supported crash protocol versions: " + String.valueOf(serverProtocolVersions));
        if (!versions.supports230) {
            Logger.debug("no crash protocol version supported: " + serverProtocolVersions);

            return null;
        }

        URL host = endpoints.tenantUrl;
        if (host == null) {
            Logger.debug("no hostname for tenant crash events; will try reporting again later");

            return null;
        }
        // The path begins with "/", so under java.net.URL rules it replaces any path on the tenant
        // URL and keeps its scheme, host and port.
        final URL url = new URL(host, "/api/v2/protocol/event/a/apteligent");
        final Map<String, String> headers = HttpRequest.defaultHeaders(appInfo);
        EventUploadRequest.EventUploadRequestBuilder req;

        // The Authorization entry must be in headers before headers() is called below, so the
        // token check comes first.
        if (tokenProvider != null) {
            // Only the token provider is asked; a token present at this moment is used as is.
            final AuthToken token = tokenProvider.getToken();
            if (token != null) {
                headers.put("Authorization", "Bearer " + token.token);
            } else {
                Logger.debug("no access token for tenant breadcrumb request; requesting new token");
                // Without a token, a refresh is requested and this attempt ends with null; no
                // request is built without the Bearer header.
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

        // events is a raw List; an empty list still yields a request, just with no events added.
        for (Object item : events) {
            // Every element of events must be a CrashReport; any other type throws
            // ClassCastException and no request is returned.
            final CrashReport event = (CrashReport)item;
            // timestamp is read as milliseconds since the epoch, as java.util.Date expects, and
            // becomes the event time handed to EventJsonWriter.
            final Date eventTime = new Date(event.timestamp);
            final UUID eventId = event.uuid;
            final Map<String, Object> params = new HashMap<String, Object>();

            // Pre-processes client state.
            final Map<String, Object> clientState = new HashMap<String, Object>();
            /* Required clientState parameters */
            clientState.put("app_id", event.clientState.appId);
            clientState.put("app_version", event.clientState.appVersion);
            clientState.put("app_version_code", event.clientState.appVersionCode);
            // UUID.fromString throws IllegalArgumentException on a malformed device UUID, which
            // aborts the whole batch rather than skipping this event.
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
            // Optional string fields are added only when non-empty, so the key is absent rather
            // than sent blank.
            if (StringUtils.isNotEmpty(event.clientState.appConfigAppName)) {
                clientState.put("app_config_app_name", event.clientState.appConfigAppName);
            }
            // A null or empty activity list adds no key; otherwise the names go out as one
            // comma-joined string.
            if ((event.clientState.activities != null) && (event.clientState.activities.size() > 0)) {
                clientState.put("activities", StringUtils.join(",", event.clientState.activities));
            }
            if (StringUtils.isNotEmpty(event.clientState.arch)) {
                clientState.put("arch", event.clientState.arch);
            }
            // Orientation is sent only in the range 0 to 3 inclusive; null or any other value
            // leaves the key out.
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
            // Battery level is kept only as a fraction from 0.0 to 1.0, so 0.85 is sent while -1.0
            // or 1.5 is left out.
            if ((event.clientState.batteryLevel != null) &&
                    (event.clientState.batteryLevel >= 0.0f) &&
                    (event.clientState.batteryLevel <= 1.0f)) {
                clientState.put("battery_level", event.clientState.batteryLevel);
            }
            // Negative memory values are left out, as are nulls.
            if ((event.clientState.memoryTotal != null) &&
                    (event.clientState.memoryTotal >= 0)) {
                clientState.put("memory_total", event.clientState.memoryTotal);
            }
            if ((event.clientState.memoryUsage != null) &&
                    (event.clientState.memoryUsage >= 0)) {
                clientState.put("memory_usage", event.clientState.memoryUsage);
            }

            // Disk and SD space arrive as strings and are sent as Longs only when they parse and
            // fit in a long.
            putLongIfNumeric(clientState, event.clientState.diskSpaceTotal, "disk_space_total");
            putLongIfNumeric(clientState, event.clientState.diskSpaceFree, "disk_space_free");
            putLongIfNumeric(clientState, event.clientState.sdSpaceTotal, "sd_space_total");
            putLongIfNumeric(clientState, event.clientState.sdSpaceFree, "sd_space_free");

            // Maps merge in order: client state, then the fixed protocol version 2.3.0, then crash
            // properties, then carrier and locale. A later map would overwrite an earlier entry
            // with the same key.
            params.putAll(clientState);

            // Crash point-specific params.
            params.put("protocol_version", "2.3.0");
            Map<String, Object> eventProps = new HashMap<String, Object>();
            eventProps.put("rate", event.rate);
            eventProps.put("name", event.errorName);
            eventProps.put("error_reason", event.errorReason);
            eventProps.put("tenant_only", event.tenantOnly);
            eventProps.put("suspect_line", event.suspectLine);
            eventProps.put("error_thread_id", event.errorThreadId);
            // Thread keys are added only for a non-empty list, and buildThreadInfo caps them at
            // 50.
            if ((event.threads != null) && (event.threads.size() != 0)) {
                eventProps.putAll(buildThreadInfo(event.threads));
            }
            // new StringBuilder(String) throws NullPointerException for a null stacktraceStr,
            // which would abort the batch.
            eventProps.put("error_stacktrace_txt", new StringBuilder(event.stacktraceStr));

            params.putAll(eventProps);

            Map<String, Object> umbrellaProps = new HashMap<String, Object>();
            // Carrier, mcc, mnc and locale are put even when null, unlike the optional client
            // state fields.
            umbrellaProps.put("carrier", event.clientState.carrier);
            umbrellaProps.put("mcc", event.clientState.mcc);
            umbrellaProps.put("mnc", event.clientState.mnc);
            umbrellaProps.put("locale", event.clientState.locale);

            params.putAll(umbrellaProps);

            // Each CrashReport becomes one "crash_android" event keyed by its own UUID and time.
            req.addEvent(new EventJsonWriter("crash_android", eventTime, eventId, params));
        }

        // All events share this one request; an exception for any single event above prevents it
        // from being built.
        final HttpRequest request = req.build();
        Logger.debug("created request for tenant crash events");

        return request;
    }
}
