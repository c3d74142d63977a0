/*
 * Turns a batch of UserFlowEvent entries into one HTTP request carrying an EventMessage.Events
 * body of "user_flow" time series events. build returns null when the user flow protocol settings
 * lack 2.1.0 support or when the endpoint has no base URL. Otherwise it flattens each event's
 * client state, flow details and carrier info into one map, which EventUtils.toAttributes turns
 * into typed attributes.
 */
package com.crittercism.internal;

import android.os.Build;

import com.crittercism.pblf.EventMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import com.crittercism.app.AppSettings;

/**
 * Builds requests that send user flow events as generic time series events.
 */
public final class UserFlowEventsHandler extends RequestBuilder {
    /**
     * Supplies the user flow protocol versions, which are read on each build call and kept
     * separate from the crash setting.
     */
    private AppSettings settings;

    public UserFlowEventsHandler(DeviceInfo session, AppSettings settings) {
        super(session);
        this.settings = settings;
    }

    @Override
    public final HttpRequest build(EndpointConfig params, List events)
            throws MalformedURLException {
        String versionList = settings.get(AppSettings.USERFLOW_PROTOCOL_VERSIONS);
        ProtocolVersions eventProtocolVersions = new ProtocolVersions(versionList);
        Logger.debug("supported protocol versions: " + versionList);
        if (!eventProtocolVersions.supports210) {
            Logger.debug("no protocol version supported: " + versionList);
            return null;
        }

        URL generalUserFlowUrl = params.baseUrl;
        if (generalUserFlowUrl == null) {
            // Abort! We don't have a hostname for this.
            Logger.debug("no hostname for generic user flow events; will try reporting again later");
            return null;
        }

        // Reconstruct the full path to the push handler
        generalUserFlowUrl = new URL(generalUserFlowUrl, "/api/v1/protocol/event/u/apteligent");
        HttpRequest.Builder requestBuilder = new HttpRequest.Builder();
        requestBuilder.url = generalUserFlowUrl;
        HttpRequest.Builder protobufRequest = requestBuilder.setHeaders(headers);

        EventMessage.Events.Builder pbEvents = EventMessage.Events.newBuilder();
        for (Identifiable record : (List<Identifiable>) events) {
            final UserFlowEvent ufEvent = (UserFlowEvent) record;
            // Each event is stamped with its end time, so a flow appears in the series when it
            // finishes.
            long timestampMillis = ufEvent.endTime;

            Map<String, Object> attrs_tmp = new HashMap<String, Object>();
            final ClientState clientState = ufEvent.clientState;

            // build client state
            Map<String, Object> client_state = new HashMap<String, Object>();
            client_state.put("app_id", clientState.appId);
            client_state.put("app_version", clientState.appVersion);
            client_state.put("app_version_code", clientState.appVersionCode);
            // A malformed device id makes UUID.fromString throw, which stops the build for the
            // entire batch.
            client_state.put("device_uuid", UUID.fromString(clientState.deviceUuid));
            client_state.put("device_model", clientState.deviceModel);
            client_state.put("library_version", clientState.libraryVersion);
            client_state.put("platform", "android");
            client_state.put("system_name", clientState.systemName);
            client_state.put("system_version", clientState.systemVersion);
            if (StringUtils.isNotEmpty(clientState.userName)) {
                client_state.put("user_name", clientState.userName);
            }
            attrs_tmp.putAll(client_state);

            /*
             * build event attributes
             */
            // adding protocol the version of this event
            attrs_tmp.put("protocol_version", "2.1.0");

            Map<String, Object> attributes = new HashMap<String, Object>();
            attributes.put("rate", ufEvent.rate);
            // Type and state are sent one lower than the stored values; for example, a stored type
            // of 1 is sent as 0.
            attributes.put("user_flow_type", ufEvent.type - 1);
            attributes.put("name", ufEvent.flowName);
            attributes.put("state", ufEvent.state - 1);
            // Wrapping the times in Date makes toAttributes encode start and end as timestamps
            // rather than as longs.
            attributes.put("start_time", new Date(ufEvent.startTime));
            attributes.put("end_time", new Date(ufEvent.endTime));
            attributes.put("user_flow_timeout_millis", ufEvent.timeout);
            if (ufEvent.value != null) {
                attributes.put("value", ufEvent.value);
            }

            // add elapsed time
            attributes.put("elapsed_time_millis", ufEvent.endTime - ufEvent.startTime);

            // Add active time
            final Long activeTimeMillis = ufEvent.activeTime;
            // Active time is sent only on API level 14 or later, and only when it was recorded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && activeTimeMillis != null) {
                attributes.put("active_time_millis", activeTimeMillis);
            }

            // Add crash id
            final UUID crashId = ufEvent.crashId;
            // The crash id is included only when set, as a UUID attribute.
            if (crashId != null) {
                attributes.put("crash_id", crashId);
            }

            attrs_tmp.putAll(attributes);

            // build carrier info
            Map<String, Object> carrier_info = new HashMap<String, Object>();
            carrier_info.put("carrier", clientState.carrier);
            carrier_info.put("mcc", clientState.mcc);
            carrier_info.put("mnc", clientState.mnc);
            carrier_info.put("locale", clientState.locale);
            attrs_tmp.putAll(carrier_info);

            // Null values such as an absent carrier are dropped here, and each remaining value's
            // runtime type picks its field.
            List<EventMessage.Attribute> attrs = EventUtils.toAttributes(attrs_tmp);

            EventMessage.TimeSeriesEvent tse = EventMessage.TimeSeriesEvent.newBuilder()
                    .setEventId(EventUtils.toUuidWrapper(ufEvent.uuid))
                    .setEventTimestamp(EventUtils.toTimestamp(timestampMillis))
                    .setEventType("user_flow")
                    .addAllAttributes(attrs)
                    .build();
            pbEvents.addTimeSeriesEvents(tse);
        }

        // Finish building the Events proto message
        EventMessage.Events msg = pbEvents.setIntegration("apteligent")
                .setSourceSystemId(config.appKey.toLowerCase())
                .setTimestamp(EventUtils.toTimestamp(System.currentTimeMillis()))
                .build();
        // The batch timestamp is the moment of building, separate from each flow's end time.
        protobufRequest.body = msg;
        HttpRequest result = protobufRequest.build();
        Logger.debug("created request for generic user flow events");
        return result;
    }
}
