/*
 * Conversions between Java values and the protobuf message types: UUIDs from event identifiers,
 * milliseconds to and from second/nanosecond timestamps, ISO date text, and a hand-built JSON
 * pair. The static initializer groups attribute key names by value kind and joins each group into
 * a regular expression. The stack-trace-text group is kept as STACKTRACE_KEY_PATTERN.
 */
package com.crittercism.internal;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class ProtoConverters {

    public static UUID toUuid(final Event event) {
        // Falls back to the default identifier when the event carries none.
        final Uuid uuid = ((event.identifierCase == 10)
            ? (EventIdentifier) event.identifier
            : EventIdentifier.DEFAULT_INSTANCE)
            .getUuid();
        return new UUID(uuid.mostSignificantBits, uuid.leastSignificantBits);
    }

    public static final long SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1);
    public static final long MILLIS_TO_NANOS = TimeUnit.MILLISECONDS.toNanos(1);

    /**
     * Splits milliseconds into whole seconds plus the leftover as nanoseconds: 1500 ms gives
     * seconds 1 and nanos 500,000,000.
     */
    public static TimedValue toTimestamp(final long timeMillis) {
        return TimedValue.DEFAULT_INSTANCE.toBuilder()
            .setSeconds(timeMillis / SECOND_MILLIS)
            .setNanos((int) (timeMillis % SECOND_MILLIS * MILLIS_TO_NANOS))
            .build();
    }

    /**
     * Inverse of toTimestamp at millisecond precision; nanos below a millisecond are dropped, e.g.
     * seconds 2 and nanos 1,999,999 give 2001.
     */
    public static long toMillis(final TimedValue timed) {
        return (timed.seconds_ * SECOND_MILLIS) + (timed.nanos_ / MILLIS_TO_NANOS);
    }

    /**
     * Same pattern and GMT zone as IsoClock.formatIso, but builds a new formatter on each call
     * instead of caching one per thread; the trailing Z is a literal, correct only because the
     * zone is GMT.
     */
    public static String formatDate(Date date) {
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        df.setLenient(false);
        return df.format(date);
    }

    /**
     * Builds one quoted key/value pair between caller-supplied separators: ("{", "a", "b", ",")
     * gives {"a": "b",. Key and value are appended as given.
     */
    public static String jsonPair(String leadingDelimiter, String key, String value, String trailingDelimiter) {
        StringBuilder builder = new StringBuilder();
        builder.append(leadingDelimiter)
            .append("\"")
            .append(key)
            .append("\": \"")
            .append(value)
            .append("\"")
            .append(trailingDelimiter);
        return builder.toString();
    }

    /**
     * Matches keys whose values are stack-trace text lists, such as error_stacktrace_txt or
     * thread_07_stacktrace_txt; [0-9][0-9] stands for any two digits.
     */
    public static final Pattern STACKTRACE_KEY_PATTERN;
    static {
        // Each set lists the attribute keys of one value kind; entries containing [0-9][0-9] are
        // regex fragments, not literal keys, and several keys appear in both snake_case and
        // camelCase spellings.
        final Set<String> stringAttributes = new HashSet<>(Arrays.asList(
                "app_id",
                "app_version",
                "carrier",
                "device_model",
                "library_version",
                "locale",
                "name",
                "platform",
                "protocol_version",
                "system_name",
                "system_version",
                "error_reason",
                "thread_[0-9][0-9]_name",
                "thread_[0-9][0-9]_state",
                "url",
                "http_method",
                "user_name",
                "app_config_app_name",
                "arch",
                "activities",
                "appId",
                "appVersion",
                "deviceModel",
                "libraryVersion",
                "protocolVersion",
                "systemName",
                "systemVersion",
                "user_flow_failure_reason"
        ));

        final Set<String> stringListAttributes = new HashSet<>(Arrays.asList(
                "error_stacktrace_txt",
                "thread_[0-9][0-9]_stacktrace_txt"
        ));

        final Set<String> stringEnumAttributes = new HashSet<>(Arrays.asList(
                "app_load_type",
                "app_version_code",
                "custom_event_type",
                "mcc",
                "mnc",
                "session_number",
                "state",
                "user_flow_type",
                "value",
                "suspect_line",
                "http_status_code",
                "net_error_table",
                "net_error_code",
                "orientation",
                "appLoadType",
                "appVersionCode",
                "customEventType",
                "sessionNumber",
                "userFlowType"
        ));

        final Set<String> longInt32Attributes = new HashSet<>(Arrays.asList(
                "active_time_millis",
                "elapsed_time_millis",
                "user_flow_timeout_millis",
                "error_thread_id",
                "thread_[0-9][0-9]_id",
                "bytes_received",
                "bytes_sent",
                "memory_total",
                "memory_usage",
                "disk_space_total",
                "disk_space_free",
                "sd_space_total",
                "sd_space_free",
                "activeTimeMillis",
                "elapsedTimeMillis",
                "userFlowTimeoutMillis"
        ));

        final Set<String> booleanAttributes = new HashSet<>(Arrays.asList(
                "current",
                "is_ndk"
        ));

        final Set<String> floatAttributes = new HashSet<>(Arrays.asList(
                "rate",
                "battery_level",
                "dpi",
                "xdpi",
                "ydpi"
        ));

        final Set<String> degreesAttributes = new HashSet<>(Arrays.asList(
                "latitude",
                "longitude"
        ));

        // Includes sent_at, the key EventUploadRequest stamps on every event.
        final Set<String> isoTimestampAttributes = new HashSet<>(Arrays.asList(
                "end_time",
                "start_time",
                "sent_at",
                "endTime",
                "startTime"
        ));

        final Set<String> uuidAttributes = new HashSet<>(Arrays.asList(
                "device_uuid",
                "session_id",
                "crash_id",
                "userflow_id",
                "deviceUuid",
                "sessionId"
        ));

        final Set<String> implodedStringAttributes = new HashSet<>(Arrays.asList(
                "error_stacktrace",
                "thread_[0-9][0-9]_stacktrace",
                "throwable_[0-9][0-9]_stacktrace"
        ));


        // Joining with | makes each set one alternation; the pattern is unanchored, so a matcher's
        // find() also hits keys that merely contain an entry, while matches() needs a whole-key
        // match.
        Pattern.compile(TextUtils.join("|", stringAttributes));
        STACKTRACE_KEY_PATTERN = Pattern.compile(TextUtils.join("|", stringListAttributes));
        Pattern.compile(TextUtils.join("|", longInt32Attributes));
        Pattern.compile(TextUtils.join("|", implodedStringAttributes));
    }

}
