/*
 * Turns stored crash reports into an upload request for the tenant crash endpoint. build first
 * checks three things: the app store's crash protocol list includes 2.3.0, a tenant URL is known,
 * and an access token exists. It returns null if any check fails. Otherwise the inherited
 * buildRequest merges getCommonFields (app, device and resource data) and getEventFields (error
 * details and threads) for each report.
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
import java.util.Set;

public final class CrashEventRequestBuilder extends EventPayloadBuilder {

    /**
     * Sent as protocol_version on every event and matched against the comma-separated list in
     * CRASH_PROTOCOL_VERSIONS.
     */
    private static final String PROTOCOL_VERSION = "2.3.0";
    public AppSettings settings;
    public AuthTokenCache accessTokenProvider;

    public CrashEventRequestBuilder(DeviceInfo deviceInfo, AppSettings settings, @NonNull AuthTokenCache tokenProvider) {
        super(deviceInfo);
        this.settings = settings;
        this.accessTokenProvider = tokenProvider;
    }

    @Override
    public final Map<String, Object> getCommonFields(Identifiable event) {
        // Events must be CrashReport instances; any other Identifiable throws ClassCastException.
        final CrashReport crash = (CrashReport) event;
        final Map<String, Object> map = new HashMap<>();
        EventPayloadBuilder.putAppInfo(map, crash);
        EventPayloadBuilder.putDeviceDetails(map, crash);
        EventPayloadBuilder.putResourceInfo(map, crash);
        return map;
    }

    @Override
    public final Map<String, Object> getEventFields(Identifiable event) {
        final CrashReport crash = (CrashReport) event;
        final Map<String, Object> map = new HashMap<>();
        map.put("rate", crash.rate);
        map.put("name", crash.errorName);
        map.put("error_reason", crash.errorReason);
        map.put("tenant_only", crash.tenantOnly);
        map.put("suspect_line", crash.suspectLine);
        map.put("error_thread_id", crash.errorThreadId);
        // Thread keys are added only when the report has at least one thread, and threadsToMap
        // stops after 50.
        if (crash.threads != null && crash.threads.size() != 0) {
            map.putAll(EventPayloadBuilder.threadsToMap(crash.threads));
        }

        final StringBuilder stacktraceBuilder = new StringBuilder(crash.stacktraceStr);
        map.put("error_stacktrace_txt", stacktraceBuilder);

        return map;
    }

    /**
     * @return null if {@link #PROTOCOL_VERSION} is not supported, no tenant host is known
     * or no access token is available
     */
    @Override
    public final HttpRequest build(EndpointConfig endpoints, List<? extends Identifiable> events) throws MalformedURLException {
        final String tenantCrashVersionList =
            AppSettings.CRASH_PROTOCOL_VERSIONS.get(settings.getStore());
        boolean supported = false;
        // A null or blank list means unsupported. Entries are split on commas without trimming, so
        // 2.2.0,2.3.0 matches, while 2.2.0, 2.3.0 does not, since its second entry starts with a
        // space.
        if (tenantCrashVersionList != null && tenantCrashVersionList.trim().length() > 0) {
            final Set<String> supportedVersions = new HashSet<String>(
                Arrays.asList(tenantCrashVersionList.split(",")));
            supported = supportedVersions.contains(PROTOCOL_VERSION);
        }

        LogUtil.logWithPrefix("supported crash protocol versions: ", tenantCrashVersionList);

        if (!supported) {
            LogUtil.logWithPrefix("no crash protocol version supported: ", tenantCrashVersionList);
            return null;
        }

        if (endpoints.tenantUrl == null) {
            Logger.debug("no hostname for tenant crash events; will try reporting again later");
            return null;
        }

        // The path begins with a slash, so it replaces any path in tenantUrl and only the scheme,
        // host and port are kept.
        URL url = new URL(endpoints.tenantUrl, "/api/v2/protocol/event/a/apteligent");
        Map<String, String> headers = HttpRequest.defaultHeaders(this.config);
        AuthToken accessToken = accessTokenProvider.getToken();
        // Without a token the caller gets null, as it does when the version or host check fails.
        if (accessToken != null) {
            headers.put("Authorization", StringConcat.concat("Bearer ", accessToken.token));
            final HttpRequest req = buildRequest(url, headers, events, PROTOCOL_VERSION, "crash_android").build();
            Logger.debug("created request for tenant crash events");
            return req;
        } else {
            Logger.debug("No access token for tenant breadcrumb request");
            return null;
        }
    }
}
