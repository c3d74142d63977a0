package com.crittercism.internal;

import com.crittercism.app.AppSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UserFlowEventBuilder extends EventPayloadBuilder {
    public AppSettings config2;

    public UserFlowEventBuilder(DeviceInfo deviceInfo, AppSettings config2) {
        super(deviceInfo);
        this.config2 = config2;
    }

    @Override
    public final Map<String, Object> getCommonFields(Identifiable event) {
        final UserFlowEvent sr = (UserFlowEvent) event;
        final Map<String, Object> fields = new HashMap<>();
        putAppInfo(fields, sr);
        return fields;
    }

    @Override
    public final Map<String, Object> getEventFields(Identifiable event) {
        final Map<String, Object> parms = new HashMap<>();
        UserFlowEvent sr = (UserFlowEvent) event;
        parms.put("rate", sr.rate);
        parms.put("user_flow_type", EventTypes.ordinal(sr.type));
        parms.put("name", sr.flowName);
        parms.put("state", EventTypes.ordinal(sr.state));
        // startTime and endTime are epoch milliseconds.
        parms.put("start_time", new Date(sr.startTime));
        parms.put("end_time", new Date(sr.endTime));
        parms.put("user_flow_timeout_millis", sr.timeout);
        if (null != sr.value) {
            parms.put("value", sr.value);
        }
        // Elapsed time is always derived from the two stamps, for example 5,000 to 7,500 gives
        // 2,500.
        parms.put("elapsed_time_millis", sr.endTime - sr.startTime);
        if (null != sr.activeTime ) {
            parms.put("active_time_millis", sr.activeTime);
        }
        if (null != sr.crashId) {
            parms.put("crash_id", sr.crashId);
        }
        // userFlowFailureReason must be non-null, and an empty reason leaves the key out.
        if (!sr.userFlowFailureReason.isEmpty()) {
            parms.put("user_flow_failure_reason", sr.userFlowFailureReason);
        }
        return parms;
    }

    /**
     * Returns null, with nothing sent, when the advertised versions lack 2.3.0 or no hostname is
     * known.
     */
    @Override
    public final HttpRequest build(EndpointConfig endpoints, List<? extends Identifiable> events)
            throws MalformedURLException {
        final EventUploadRequest request;
        boolean supported = false;
        // The setting holds a comma-separated list. Entries are not
        // trimmed, so "2.1.0, 2.3.0" does not match 2.3.0.
        final String protocolVersion = (String) AppSettings.USERFLOW_PROTOCOL_VERSIONS.get(config2.getStore());
        // A null or blank list leaves supported false, so no request is built.
        if (null != protocolVersion && 0 < protocolVersion.trim().length()) {
            final Set<String> versions = new HashSet<>(Arrays.asList(protocolVersion.split(",")));
            // only 2.3.0 decides support; the other versions are looked up without effect
            supported = versions.contains("2.3.0");
            versions.contains("2.1.2");
            versions.contains("2.1.0");
            versions.contains("2.0.0");
            versions.contains("1.2.0");
        }
        LogUtil.logWithPrefix("supported protocol versions: ", protocolVersion);

        if (!supported) {
            LogUtil.logWithPrefix("no protocol version supported: ", protocolVersion);
            request = null ;
        } else {
            final URL oldServerUrl = endpoints.baseUrl;
            if (null == oldServerUrl) {
                Logger.info("no hostname for generic user flow events; will try reporting again later");
                request = null;
            } else {
                // The absolute path replaces any path on the hostname URL.
                final URL url = new URL(oldServerUrl, "/api/v2/protocol/event/u/apteligent");
                final String version = "2.3.0";
                final String eventName = "user_flow";
                request = buildRequest(url, HttpRequest.defaultHeaders(this.config), events, version, eventName)
                        .build();
                Logger.info("created request for generic user flow events");
            }
        }
        return request;

    }
}
