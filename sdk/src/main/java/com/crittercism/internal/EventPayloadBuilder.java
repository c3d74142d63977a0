/*
 * Base for request builders that flatten events into key-value maps for upload. Static helpers
 * copy parts of an event's ClientState into a map, dropping values that are blank or out of range.
 * threadsToMap spreads up to 50 threads over numbered keys. Subclasses supply getCommonFields and
 * getEventFields, and buildRequest merges them with the protocol version and carrier info into one
 * EventJsonWriter per event.
 */
package com.crittercism.internal;

import java.math.BigInteger;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class EventPayloadBuilder extends RequestBuilder {

    public EventPayloadBuilder(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    public static void putDeviceDetails(Map<String, Object> map, BaseEvent2 event) {
        // Only present values are written; activities become one comma-joined string, so A and B
        // give A,B.
        final List<String> activities = event.clientState.activities;
        if (activities != null && activities.size() > 0) {
            map.put("activities",StringUtils.join(",", activities));
        }

        final String arch = event.clientState.arch;
        if (StringUtils.isNotBlank(arch)) {
            map.put("arch", arch);
        }

        final Integer orientation = event.clientState.orientation;
        // Orientation is kept only in the range 0 to 3; null or any other value leaves the key
        // out.
        if (orientation != null && orientation >= 0 && orientation <= 3) {
            map.put("orientation", orientation);
        }

        final Float dpi = event.clientState.dpi;
        if (dpi != null) {
            map.put("dpi", dpi);
        }

        final Float xdpi = event.clientState.xdpi;
        if (xdpi != null) {
            map.put("xdpi", xdpi);
        }

        final Float ydpi = event.clientState.ydpi;
        if (ydpi != null) {
            map.put("ydpi", ydpi);
        }
    }

    public static void putAppInfo(Map<String, Object> map, BaseEvent2 event) {
        map.put("app_id", event.clientState.appId);
        map.put("app_version", event.clientState.appVersion);
        map.put("app_version_code", event.clientState.appVersionCode);
        // deviceUuid is parsed, so a malformed string throws IllegalArgumentException out of
        // buildRequest.
        map.put("device_uuid", UUID.fromString(event.clientState.deviceUuid));
        map.put("device_model", event.clientState.deviceModel);
        map.put("library_version", event.clientState.libraryVersion);
        map.put("platform", "android");
        map.put("system_name", event.clientState.systemName);
        map.put("system_version", event.clientState.systemVersion);

        final String username = event.clientState.userName;
        if (StringUtils.isNotBlank(username)) {
            map.put("user_name", username);
        }

        final String appName = event.clientState.appConfigAppName;
        if (StringUtils.isNotBlank(appName)) {
            map.put("app_config_app_name", appName);
        }
    }

    /**
     * Adds a call's location as the degrees attributes latitude and longitude; nothing when it is
     * null.
     */
    public static void putLocation(Map<String, Object> map, double[] location) {
        if (location != null) {
            map.put("latitude", location[0]);
            map.put("longitude", location[1]);
        }
    }

    /**
     * Adds value as a long only if it is a whole decimal number that fits in a long. 1024 gives
     * 1024L; 1.5 throws NumberFormatException and 99999999999999999999 fails the round-trip check,
     * so both are skipped silently.
     */
    public static void putSizeValue(Map<String, Object> map, String value, String key) {
        if (StringUtils.isNotBlank(value)) {
            try {
                final BigInteger integer = new BigInteger(value);
                final Long longValue = integer.longValue();
                // longValue keeps only the low 64 bits, so comparing back with the BigInteger
                // detects values too large for a long.
                if (integer.equals(BigInteger.valueOf(longValue))) {
                    map.put(key, longValue);
                }
            } catch (NumberFormatException ignored) {}
        }
    }

    public static void putResourceInfo(Map<String, Object> map, BaseEvent2 event) {
        final Float batteryLevel = event.clientState.batteryLevel;
        // Battery level is kept only as a fraction from 0 to 1, and memory values only when
        // non-negative.
        if (batteryLevel != null && batteryLevel >= 0.0f && batteryLevel <= 1.0f) {
            map.put("battery_level", batteryLevel);
        }

        final Long memoryTotal = event.clientState.memoryTotal;
        if (memoryTotal != null && memoryTotal >= 0L) {
            map.put("memory_total", memoryTotal);
        }

        final Long memoryUsage = event.clientState.memoryUsage;
        if (memoryUsage != null && memoryUsage >= 0L) {
            map.put("memory_usage", memoryUsage);
        }

        putSizeValue(map, event.clientState.diskSpaceTotal, "disk_space_total");
        putSizeValue(map, event.clientState.diskSpaceFree, "disk_space_free");
        putSizeValue(map, event.clientState.sdSpaceTotal, "sd_space_total");
        putSizeValue(map, event.clientState.sdSpaceFree, "sd_space_free");
    }

    /**
     * Unlike the other helpers, this one writes all four keys every time, with null when
     * ClientState has no value.
     */
    public static Map<String, Object> getCarrierInfo(BaseEvent2 event)  {
        final Map<String, Object> map = new HashMap<>();
        map.put("carrier", event.clientState.carrier);
        map.put("mcc", event.clientState.mcc);
        map.put("mnc", event.clientState.mnc);
        map.put("locale", event.clientState.locale);
        return map;
    }

    public static Map threadsToMap(final List<ThreadInfo> list) {
        final int MAX_THREADS = 50;
        final Map<String, Object> map = new HashMap<>();

        int i = 0;
        // i counts only threads written, so the third kept thread uses prefix thread_02, giving
        // thread_02_name, thread_02_id and so on.
        for (ThreadInfo thread : list) {
            // Thread indexes below 10 get a leading zero
            String prefix;
            if (i >= 0 && i <= 9) {
                prefix = "thread_0" + i;
            } else if (10 <= i && i <= 99) {
                prefix = "thread_" + i;
            } else {
                // indexes that don't fit two digits are skipped
                Logger.debug("thread index out of bounds: " + i);
                continue;
            }

            map.put(StringConcat.concat(prefix, "_name"), thread.name);
            map.put(prefix + "_id", thread.id);
            map.put(prefix + "_state", thread.state);

            if (thread.stacktraceList != null) {
                final String stacktrace = StringUtils.join("\n", thread.stacktraceList);
                StringBuilder stacktraceBuilder = new StringBuilder(stacktrace);
                map.put(prefix + "_stacktrace_txt", stacktraceBuilder);
            }

            i++;

            // Stopping at 50 keeps i at most 49 for any written entry, so prefixes stay two
            // digits.
            if (i >= MAX_THREADS) {
                Logger.debug("exceeded max num of threads; truncating thread info");
                break;
            }
        }

        return map;
    }

    public abstract Map<String, Object> getCommonFields(Identifiable event);
    public abstract Map<String, Object> getEventFields(Identifiable event);

    /**
     * Later putAll calls overwrite earlier ones: a key in both common and event fields takes the
     * event value, and carrier info wins over both.
     */
    public final EventUploadRequest.EventUploadRequestBuilder buildRequest(URL url, Map<String, String> headerData, List<? extends Identifiable> events, String eventVersion, String eventType) {
        final EventUploadRequest.EventUploadRequestBuilder requestBuilder = new EventUploadRequest.EventUploadRequestBuilder();
        requestBuilder.url = url;
        requestBuilder.headers.putAll(headerData);

        for(Identifiable item : events) {
            final BaseEvent2 event = (BaseEvent2) item;
            // Each event's timestamp and uuid go to EventJsonWriter beside the field map, not
            // inside it.
            Date time = new Date(event.timestamp);
            UUID uuid = event.uuid;

            Map<String, Object> map = new HashMap<>();
            map.putAll(getCommonFields(event));
            map.put("protocol_version", eventVersion);
            map.putAll(getEventFields(event));
            map.putAll(getCarrierInfo(event));

            final EventJsonWriter writer = new EventJsonWriter(eventType, time, uuid, map);
            requestBuilder.events.add(writer);
        }

        return requestBuilder;
    }
}
