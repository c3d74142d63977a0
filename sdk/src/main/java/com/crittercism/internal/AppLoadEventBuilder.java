/*
 * Turns stored app-load events into one upload request for the generic event endpoint, and also
 * supplies the field maps that the shared payload base asks for. getCommonFields and
 * getEventFields split an event into app info and load parameters. build does not call them; it
 * assembles its own map per event from the same helpers, adds the protocol version, a current flag
 * and carrier info, and wraps each map as an "appload" entry. The event with the latest timestamp
 * in the batch is the one flagged current.
 */
package com.crittercism.internal;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AppLoadEventBuilder extends EventPayloadBuilder {

    public AppLoadEventBuilder(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    /**
     * Shared by getEventFields and build, so both emit the same rate and numeric load-type keys.
     */
    public static Map<String, Object> appLoadParams(AppLoadEvent event) {
        final Map<String, Object> fields = new HashMap<>();
        fields.put("rate", event.rate);
        fields.put("app_load_type", EventTypes.ordinal(event.eventType));
        return fields;
    }

    @Override
    public final Map<String, Object> getCommonFields(Identifiable event) {
        // Throws ClassCastException if handed anything but an AppLoadEvent; every method here
        // makes the same cast.
        final AppLoadEvent appLoadEvent = (AppLoadEvent) event;
        final Map<String, Object> fields = new HashMap<>();
        putAppInfo(fields, appLoadEvent);
        return fields;
    }

    @Override
    public final Map<String, Object> getEventFields(Identifiable event) {
        final AppLoadEvent appLoadEvent = (AppLoadEvent) event;
        return appLoadParams(appLoadEvent);
    }

    @Override
    public final HttpRequest build(EndpointConfig endpoints, List<? extends Identifiable> events) throws MalformedURLException {
        final EventUploadRequest request;
        final URL baseUrl = endpoints.baseUrl;
        // Without a base URL no request is built and null is returned.
        if (null == baseUrl) {
            Logger.info("no hostname for generic app load events; will try reporting again later");
            request = null;
        } else {
            final URL url = new URL(baseUrl, "/api/v2/protocol/event/u/apteligent");
            final Map<String, String> defaultHeaders = HttpRequest.defaultHeaders(this.config);
            final EventUploadRequest.EventUploadRequestBuilder appLoadRequestBuilder
                    = new EventUploadRequest.EventUploadRequestBuilder();
            appLoadRequestBuilder.url = url;
            appLoadRequestBuilder.headers.putAll(defaultHeaders);

            // the most recent event is marked as current
            AppLoadEvent lastEvent = null;

            // Picks the event with the greatest timestamp. The >= test keeps the earlier of two
            // equal timestamps, so timestamps 100, 300, 300, 200 choose the second event, not the
            // third. An empty list leaves lastEvent null and neither loop adds anything.
            for (Identifiable e : events) {
                final AppLoadEvent appLoadEvent = (AppLoadEvent) e;
                if (null != lastEvent) {
                    if (lastEvent.timestamp >= appLoadEvent.timestamp) {
                        continue;
                    }
                }
                lastEvent = appLoadEvent;
            }

            for (Identifiable e : events) {
                final AppLoadEvent appLoadEvent = (AppLoadEvent) e;
                final long timestamp = appLoadEvent.timestamp;
                final Date date = new Date(timestamp);
                final UUID uuid = appLoadEvent.uuid;
                final boolean currentLastEventOnList;
                if (null == lastEvent) {
                    currentLastEventOnList = false;
                } else if (lastEvent.equals(appLoadEvent)) {
                    currentLastEventOnList = true;
                } else {
                    currentLastEventOnList = false;
                }

                // Keys are merged in order, so on a clash protocol_version, then the load
                // parameters, then current, and finally carrier info each override what came
                // before.
                final Map<String, Object> fields = new HashMap<>();
                final Map<String, Object> appInfo = new HashMap<>();
                putAppInfo(appInfo, appLoadEvent);
                fields.putAll(appInfo);
                fields.put("protocol_version", "2.3.0");
                fields.putAll(appLoadParams(appLoadEvent));
                fields.put("current", Boolean.valueOf(currentLastEventOnList));

                fields.putAll(getCarrierInfo(appLoadEvent));

                appLoadRequestBuilder.events.add(new EventJsonWriter("appload", date, uuid, fields));
            }
            request = appLoadRequestBuilder.build();
            Logger.info("created request for generic app load events");
        }
        return request;
    }
}
