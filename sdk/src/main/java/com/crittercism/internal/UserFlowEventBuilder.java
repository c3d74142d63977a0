/*
 * Turns user-flow events into an upload request for the generic event endpoint, but only when the
 * app settings list protocol 2.3.0 as supported. getCommonFields supplies app info. getEventFields
 * maps a flow's type, state, times, timeout and optional value, active time, crash id and failure
 * reason to payload keys. build checks the supported versions and then passes the events to the
 * inherited buildRequest.
 */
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
    /**
     * Read on every build to look up the supported protocol versions, so it must be non-null by
     * then.
     */
    public AppSettings settings;

    public UserFlowEventBuilder(DeviceInfo deviceInfo, AppSettings settings) {
        super(deviceInfo);
        this.settings = settings;
    }

    @Override
    public final Map<String, Object> getCommonFields(Identifiable item) {
        final UserFlowEvent event = (UserFlowEvent) item;
        final Map<String, Object> fields = new HashMap<>();
        putAppInfo(fields, event);
        return fields;
    }

    @Override
    public final Map<String, Object> getEventFields(Identifiable item) {
        final Map<String, Object> fields = new HashMap<>();
        UserFlowEvent event = (UserFlowEvent) item;
        fields.put("rate", event.rate);
        fields.put("user_flow_type", EventTypes.ordinal(event.type));
        fields.put("name", event.flowName);
        fields.put("state", EventTypes.ordinal(event.state));
        // Start and end are epoch millis wrapped as Dates; elapsed time is their difference, so a
        // start of 1,000 and an end of 4,500 give 3,500.
        fields.put("start_time", new Date(event.startTime));
        fields.put("end_time", new Date(event.endTime));
        fields.put("user_flow_timeout_millis", event.timeout);
        // Optional values are left out of the payload when null rather than sent as null.
        if (null != event.value) {
            fields.put("value", event.value);
        }
        fields.put("elapsed_time_millis", event.endTime - event.startTime);
        if (null != event.activeTime ) {
            fields.put("active_time_millis", event.activeTime);
        }
        if (null != event.crashId) {
            fields.put("crash_id", event.crashId);
        }
        // userFlowFailureReason must be non-null; an empty string leaves the key out.
        if (!event.userFlowFailureReason.isEmpty()) {
            fields.put("user_flow_failure_reason", event.userFlowFailureReason);
        }
        return fields;
    }

    @Override
    public final HttpRequest build(EndpointConfig endpoints, List<? extends Identifiable> events)
            throws MalformedURLException {
        final EventUploadRequest request;
        boolean supported = false;
        // The setting holds a comma-separated list. Entries are not
        // trimmed, so "2.1.0, 2.3.0" does not match 2.3.0.
        final String protocolVersions = AppSettings.USERFLOW_PROTOCOL_VERSIONS.get(settings.getStore());
        // A null or blank setting leaves supported false. Example: "2.1.0,2.3.0" is supported,
        // while "2.1.0" alone is not.
        if (null != protocolVersions && 0 < protocolVersions.trim().length()) {
            final Set<String> versions = new HashSet<>(Arrays.asList(protocolVersions.split(",")));
            // only 2.3.0 decides support
            supported = versions.contains("2.3.0");
        }
        LogUtil.logWithPrefix("supported protocol versions: ", protocolVersions);

        // Both this branch and a missing base URL return null instead of a request.
        if (!supported) {
            LogUtil.logWithPrefix("no protocol version supported: ", protocolVersions);
            request = null ;
        } else {
            final URL baseUrl = endpoints.baseUrl;
            if (null == baseUrl) {
                Logger.info("no hostname for generic user flow events; will try reporting again later");
                request = null;
            } else {
                final URL url = new URL(baseUrl, "/api/v2/protocol/event/u/apteligent");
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
