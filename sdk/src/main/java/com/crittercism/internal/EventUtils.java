/*
 * Converts plain Java values into EventMessage attributes, UUID wrappers and second/nanosecond
 * timestamps, and renders an Events batch back into indented, JSON-like text for debugging.
 * toAttributes picks each attribute's field from the value's runtime type. formatEvents works the
 * other way: it sorts each event's attributes by name and decides which field to read from the
 * key-name sets and patterns declared here. The two directions agree only when callers put a value
 * of the matching Java type under each key. toTimestamp and toMillis convert between epoch
 * milliseconds and timestamps at millisecond precision.
 */
package com.crittercism.internal;

import com.crittercism.pblf.EventMessage;
import com.crittercism.pblf.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EventUtils {
    /**
     * Conversion factors used by toTimestamp and toMillis: 1000 milliseconds per second and
     * 1,000,000 nanoseconds per millisecond.
     */
    public static final long millisPerSecond = TimeUnit.SECONDS.toMillis(1);
    public static final long nanosPerMillisecond = TimeUnit.MILLISECONDS.toNanos(1);

    /**
     * Copies the strings into a StringListWrapper in list order and stores it as the attribute's
     * string-list field. An empty list still yields an attribute, holding an empty wrapper.
     */
    private static EventMessage.Attribute buildStringListAttribute(String name, List<String> list) {
        EventMessage.StringListWrapper.Builder wrapper = EventMessage.StringListWrapper.newBuilder();
        for (String s : list) {
            wrapper.addValue(s);
        }
        return EventMessage.Attribute.newBuilder()
                .setName(name)
                .setValue(EventMessage.ValueField.newBuilder()
                .setFieldStringList(wrapper.build()).build())
                .build();
    }

    /**
     * Splits the 128-bit UUID into its high and low 64-bit halves; formatEvents rebuilds the same
     * UUID with new UUID(hi, lo).
     */
    public static EventMessage.UUIDWrapper toUuidWrapper(UUID val) {
        return EventMessage.UUIDWrapper.newBuilder()
                .setHi(val.getMostSignificantBits())
                .setLo(val.getLeastSignificantBits())
                .build();
    }

    /**
     * Splits epoch milliseconds into whole seconds and a nanosecond remainder. For example, 1500
     * ms gives seconds 1 and nanos 500 * 1,000,000 = 500,000,000. The int cast holds because the
     * remainder times 1,000,000 stays below one billion in magnitude.
     */
    public static Timestamp toTimestamp(long millis) {
        return Timestamp.newBuilder()
                .setSeconds(millis / millisPerSecond)
                .setNanos((int) ((millis % millisPerSecond) * nanosPerMillisecond))
                .build();
    }

    /**
     * Inverse of toTimestamp at millisecond precision: seconds 1 and nanos 500,000,000 give 1000 +
     * 500 = 1500. Any sub-millisecond part of nanos is dropped by the integer division.
     */
    private static long toMillis(Timestamp timestamp) {
        return timestamp.getSeconds() * millisPerSecond + timestamp.getNanos() / nanosPerMillisecond;
    }

    /**
     * Converts name/value pairs to attributes; null values and unsupported types are skipped.
     */
    public static List<EventMessage.Attribute> toAttributes(Map<String, Object> values) {
        // The output order follows the iteration order of values.entrySet().
        List<EventMessage.Attribute> attrs = new ArrayList<EventMessage.Attribute>();
        // Each value is tested against the supported types in the order below, and the first match
        // wins. A value of any other type, such as Short or Character, falls through every branch
        // and is dropped without notice.
        for (Map.Entry<String, Object> attr : values.entrySet()) {
            String name = attr.getKey();
            Object val = attr.getValue();
            // A null value produces no attribute at all, so an optional field left null simply
            // disappears from the output.
            if (val != null) {
                // Any List is treated as a list of strings. The cast is unchecked, so a non-String
                // element fails with ClassCastException when buildStringListAttribute iterates
                // over it.
                if (val instanceof java.util.List<?>) {
                    @SuppressWarnings("unchecked")
                    List<String> val_list = (List<String>) val;
                    attrs.add(buildStringListAttribute(name, val_list));
                } else if (val instanceof java.util.UUID) {
                    UUID val_uuid = (java.util.UUID) val;
                    attrs.add(EventMessage.Attribute.newBuilder()
                            .setName(name)
                            .setValue(EventMessage.ValueField.newBuilder()
                                    .setFieldUUID(toUuidWrapper(val_uuid)).build())
                            .build());
                } else if (val instanceof java.util.Date) {
                    // A Date is sent as a timestamp built from its epoch milliseconds.
                    java.util.Date java_date = (java.util.Date) val;
                    attrs.add(EventMessage.Attribute.newBuilder()
                            .setName(name)
                            .setValue(EventMessage.ValueField.newBuilder()
                                    .setFieldDateTime(toTimestamp(java_date.getTime())).build())
                            .build());
                } else if (val instanceof String) {
                    String val_str = (String) val;
                    attrs.add(EventMessage.Attribute.newBuilder()
                            .setName(name)
                            .setValue(EventMessage.ValueField.newBuilder().setFieldString(val_str).build())
                            .build());
                } else if (val instanceof Boolean) {
                    boolean val_bool = (Boolean) val;
                    attrs.add(EventMessage.Attribute.newBuilder()
                            .setName(name)
                            .setValue(EventMessage.ValueField.newBuilder()
                                    .setFieldBoolean(val_bool).build())
                            .build());
                } else if (val instanceof Integer) {
                    // Integer and Long fill separate fields. formatEvents reads the integer field
                    // for integerKeys and the long field for longKeyPattern, so the boxed type a
                    // caller puts under a key decides which field holds the value.
                    int val_int = (Integer) val;
                    attrs.add(EventMessage.Attribute.newBuilder()
                            .setName(name)
                            .setValue(EventMessage.ValueField.newBuilder()
                                    .setFieldInteger(val_int).build())
                            .build());
                } else if (val instanceof Long) {
                    long val_long = (Long) val;
                    attrs.add(EventMessage.Attribute.newBuilder()
                            .setName(name)
                            .setValue(EventMessage.ValueField.newBuilder().setFieldLong(val_long).build())
                            .build());
                } else if (val instanceof Float) {
                    // Float and Double stay distinct in the same way: formatEvents reads the float
                    // field for floatKeys and the double field for doubleKeys.
                    float val_float = (Float) val;
                    attrs.add(EventMessage.Attribute.newBuilder()
                            .setName(name)
                            .setValue(EventMessage.ValueField.newBuilder()
                                    .setFieldFloat(val_float).build())
                            .build());
                } else if (val instanceof Double) {
                    double val_double = (Double) val;
                    attrs.add(EventMessage.Attribute.newBuilder()
                            .setName(name)
                            .setValue(EventMessage.ValueField.newBuilder()
                                    .setFieldDouble(val_double).build())
                                    .build());
                }
            }
        }
        return attrs;
    }

    /**
     * Convert a list of attributes to a map for easier access
     */
    private static Map<String, EventMessage.ValueField> toAttributeMap(List<EventMessage.Attribute> attrsList) {
        // The TreeMap keeps names sorted, so formatEvents prints attributes alphabetically. If a
        // name appears twice, the later attribute replaces the earlier one.
        Map<String, EventMessage.ValueField> attrs =
                new TreeMap<String, EventMessage.ValueField>();
        for (EventMessage.Attribute attr : attrsList) {
            attrs.put(attr.getName(), attr.getValue());
        }
        return attrs;
    }

    /**
     * Names that formatEvents reads as string fields. Some entries are regular expressions rather
     * than literal names: the thread_[0-9][0-9]_ entries match two-digit indexed keys such as
     * thread_07_name.
     */
    public static final Set<String> stringKeys = new HashSet<String>(Arrays.asList(
        // Client attrs
        "app_id",
        "app_version",
        "carrier",
        "device_model",
        "library_version",
        "locale",

        // Whitelisted event attrs
        "name",
        "platform",
        "protocol_version",
        "system_name",
        "system_version",
        "error_reason",
        "thread_[0-9][0-9]_name",
        "thread_[0-9][0-9]_state",

        // camelCase variants
        "appId",
        "appVersion",
        "deviceModel",
        "libraryVersion",
        "protocolVersion",
        "systemName",
        "systemVersion"));
    /**
     * Alternation of the entries joined by |. formatEvents calls matches(), so a key must match
     * one whole entry. The literal entries match only themselves because they hold no regex
     * metacharacters.
     */
    public static final Pattern stringKeyPattern = Pattern.compile(StringUtils.join("|", stringKeys));

    /**
     * Checked with an exact contains() rather than a pattern, so every entry here must be a
     * literal name.
     */
    public static final Set<String> integerKeys = new HashSet<String>(Arrays.asList(
        // Client attrs
        "app_load_type",
        "app_version_code",
        "custom_event_type",
        "mcc",
        "mnc",
        "session_number",

        // Whitelisted event attrs
        "state",
        "user_flow_type",
        "value",
        "suspect_line", // suspect line number

        // camelCase variants
        "appLoadType",
        "appVersionCode",
        "customEventType",
        "sessionNumber",
        "userFlowType"));

    /**
     * Holds the regex entry thread_[0-9][0-9]_id, so this set works for indexed keys only through
     * longKeyPattern; an exact contains() would miss thread_03_id.
     */
    public static final Set<String> longKeys = new HashSet<String>(Arrays.asList(
        "active_time_millis",
        "elapsed_time_millis",
        "user_flow_timeout_millis",
        "error_thread_id",
        "thread_[0-9][0-9]_id",

        // camelCase variants
        "activeTimeMillis",
        "elapsedTimeMillis",
        "userFlowTimeoutMillis"));
    public static final Pattern longKeyPattern = Pattern.compile(StringUtils.join("|", longKeys));

    /**
     * This set and the float, double, date and uuid sets below are checked with an exact
     * contains() in formatEvents.
     */
    public static final Set<String> booleanKeys = new HashSet<String>(Arrays.asList(
        // Whitelisted event attrs
        "current"));

    public static final Set<String> floatKeys = new HashSet<String>(Arrays.asList(
        // Whitelisted event attrs
        "rate"));

    public static final Set<String> doubleKeys = new HashSet<String>(Arrays.asList(
        // Whitelisted event attrs
        "latitude",
        "longitude"));

    public static final Set<String> dateKeys = new HashSet<String>(Arrays.asList(
        "end_time",
        "start_time",
        "endTime",
        "startTime"));

    public static final Set<String> uuidKeys = new HashSet<String>(Arrays.asList(
        // Client attrs
        "device_uuid",

        // Whitelisted event attrs
        "session_id",
        "crash_id",

        // camelCase variants
        "deviceUuid",
        "sessionId"));

    /**
     * Matches the indexed stack trace keys, such as thread_05_stacktrace or
     * throwable_12_stacktrace, whose values are string lists.
     */
    public static final Set<String> stringListKeys = new HashSet<String>(Arrays.asList(
        // Whitelisted event attrs
        "thread_[0-9][0-9]_stacktrace",
        "throwable_[0-9][0-9]_stacktrace"));
    public static final Pattern stringListKeyPattern = Pattern.compile(StringUtils.join("|", stringListKeys));

    /**
     * String representation of the events, for debug purposes.
     */
    public static String formatEvents(EventMessage.Events events, boolean isReadable) {
        // The output is JSON-like rather than strict JSON: readable mode adds // type notes, and
        // every event object ends with a comma. Non-readable mode prints only each event's type,
        // id and timestamp and leaves out the attributes.
        StringBuilder bldr = new StringBuilder();
        bldr.append("{\n");
        String indent = "  ";
        bldr.append(indent).append("\"integration\": \"").append(events.getIntegration());
        if (isReadable) {
            bldr.append("\", // string\n");
            // Readable mode spells out the "source system id" label; compact mode prints "ssid".
            bldr.append(indent).append("\"source system id\": \"");
        } else {
            bldr.append("\",\n");
            bldr.append(indent).append("\"ssid\": \"");
        }
        bldr.append(events.getSourceSystemId());
        if (isReadable) {
            bldr.append("\", // string\n");
        } else {
            bldr.append("\",\n");
        }
        bldr.append(indent).append("\"timestamp\": \"");
        long millis = toMillis(events.getTimestamp());
        bldr.append(IsoClock.formatIso(new Date(millis)));
        if (isReadable) {
            bldr.append("\", // Timestamp\n");
        } else {
            bldr.append("\",\n");
        }
        bldr.append(indent).append("\"events\": [\n");
        // The indent grows by two spaces per nesting level: four spaces for each event's braces
        // and six for its fields. It is cut back after each event.
        indent += "  ";
        for (EventMessage.TimeSeriesEvent ev : events.getTimeSeriesEventsList()) {
            bldr.append(indent).append("{\n");
            indent += "  ";
            bldr.append(indent).append("\"type\": \"").append(ev.getEventType());
            if (isReadable) {
                bldr.append("\", // string\n");
            } else {
                bldr.append("\",\n");
            }
            bldr.append(indent).append("\"id\": \"");
            EventMessage.UUIDWrapper eventId = ev.getEventId();
            // Rebuilds the event id from the high and low halves written by toUuidWrapper.
            UUID uuid = new UUID(eventId.getHi(), eventId.getLo());
            bldr.append(uuid.toString());
            if (isReadable) {
                bldr.append("\", // UUIDWrapper\n");
            } else {
                bldr.append("\",\n");
            }

            if (isReadable) {
                // Write out each attribute in the same order for easier
                // visual comparison. Doesn't matter for machine consumption
                // of the data..
                Map<String, EventMessage.ValueField> attrs = toAttributeMap(ev.getAttributesList());
                // For each key, the first rule below that fits decides which field is read, so a
                // key listed in two sets prints as the earlier type. The pattern checks must match
                // the whole key.
                for (String key : attrs.keySet()) {
                    final Matcher stringKeyMatcher = stringKeyPattern.matcher(key);
                    final Matcher longKeyMatcher = longKeyPattern.matcher(key);
                    final Matcher stringListKeyMatcher = stringListKeyPattern.matcher(key);

                    if (stringKeyMatcher.matches()) {
                        //String key is in the set of all possible string fields
                        bldr.append(indent).append("\"").append(key).append("\": \"");
                        bldr.append(attrs.get(key).getFieldString()).append("\", // FieldString\n");

                    } else if (EventUtils.integerKeys.contains(key)) {
                        // Integer key is in the set of all possible integer fields
                        bldr.append(indent).append("\"").append(key).append("\": ");
                        bldr.append(attrs.get(key).getFieldInteger()).append(", // FieldInteger\n");

                    } else if (longKeyMatcher.matches()) {
                        // Long key is in the set possible long fields
                        bldr.append(indent).append("\"").append(key).append("\": ");
                        bldr.append(attrs.get(key).getFieldLong()).append(", // FieldLong\n");

                    } else if (EventUtils.booleanKeys.contains(key)) {
                        // Boolean key is in the set possible boolean field
                        bldr.append(indent).append("\"").append(key).append("\": ");
                        boolean b = attrs.get(key).getFieldBoolean();
                        String s = b ? "true" : "false";
                        bldr.append(s).append(", // FieldBoolean\n");

                    } else if (floatKeys.contains(key)) {
                        // Float key is in the set of possible float fields
                        bldr.append(indent).append("\"").append(key).append("\": ");
                        bldr.append(attrs.get(key).getFieldFloat())
                            .append(", // FieldFloat\n");

                    } else if (doubleKeys.contains(key)) {
                        // Double key is in the set of possible double field
                        bldr.append(indent).append("\"").append(key).append("\": ");
                        bldr.append(attrs.get(key).getFieldDouble())
                            .append(", // FieldDouble\n");

                    } else if (uuidKeys.contains(key)) {
                        // uuid key is in the set of possible uuid field
                        bldr.append(indent).append("\"").append(key).append("\": \"");
                        EventMessage.UUIDWrapper wrapper =
                                attrs.get(key).getFieldUUID();
                        UUID uid =
                                new UUID(wrapper.getHi(), wrapper.getLo());
                        bldr.append(uid.toString()).append("\", // FieldUUID\n");

                    } else if (dateKeys.contains(key)) {
                        // date key is in the set of all possible date fields
                        bldr.append(indent).append("\"").append(key).append("\": \"");
                        long ts =
                                toMillis(attrs.get(key).getFieldDateTime());
                        bldr.append(IsoClock.formatIso(new Date(ts)))
                            .append("\", // FieldDateTime\n");

                    } else if (stringListKeyMatcher.matches()) {
                        // key is a list of strings, which does not fulfill the above roles
                        bldr.append(indent).append("\"").append(key).append("\": ");
                        bldr.append(attrs.get(key).getFieldStringList().getValueList())
                            .append(", // FieldStringList\n");

                    } else {
                        // key is not in any known set of fields
                        bldr.append(indent).append("\"").append(key).append("\": \"");
                        // A key in none of the sets, such as user_name, prints the whole value
                        // object's toString instead of one typed field.
                        bldr.append(attrs.get(key)).append("\", // UNKNOWN ATTRIBUTE !!!!\n");
                    }
                }
            }
            bldr.append(indent).append("\"timestamp\": \"");
            millis = toMillis(ev.getEventTimestamp());
            bldr.append(IsoClock.formatIso(new Date(millis)));
            if (isReadable) {
                bldr.append("\" // Timestamp\n");
            } else {
                bldr.append("\"\n");
            }
            // Removes the two spaces added for this event's fields, so the next event starts at
            // the same depth.
            indent = indent.substring(0, indent.length() - 2);
            bldr.append(indent).append("},\n");
        }
        // The closing bracket uses a fixed two-space indent, matching the top-level fields.
        bldr.append("  ]\n");
        bldr.append("}\n");
        return bldr.toString();
    }
}
